package ru.lannerel.journalteacher

import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.Sandbox

/**
 * Robolectric, with what the app needs before JournalTeacherApp starts: the test keystore (AppPrefs'
 * MasterKey) and the server setting that points the app at the stand-in school server.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        SchoolRule.port
        sandbox.bootstrappedClass<Any>(TestKeyStore::class.java).getMethod("install").invoke(null)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }

    override fun afterTest(method: FrameworkMethod, bootstrappedMethod: Method) {
        super.afterTest(method, bootstrappedMethod)
        bootstrappedMethod.declaringClass.classLoader.loadClass(TestKeyStore::class.java.name).getMethod("remove").invoke(null)
    }
}
