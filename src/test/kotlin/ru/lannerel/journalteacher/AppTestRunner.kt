package ru.lannerel.journalteacher

import androidx.work.impl.WorkManagerImpl
import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.Sandbox
import ru.lannerel.journalteacher.data.JournalDatabase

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
        val loader = bootstrappedMethod.declaringClass.classLoader
        loader.loadClass(AppStatics::class.java.name).getMethod("reset").invoke(null)
        super.afterTest(method, bootstrappedMethod)
        loader.loadClass(TestKeyStore::class.java.name).getMethod("remove").invoke(null)
    }
}

/**
 * The app's statics that would outlive a test in Robolectric's shared sandbox and bind the next test
 * to this test's files: JournalDatabase's instance, and WorkManager's (whose sync work would go on
 * running beside the next test).
 */
object AppStatics {
    @JvmStatic
    fun reset() {
        if (WorkManagerImpl.isInitialized()) runCatching { WorkManagerImpl.getInstance()?.cancelAllWork()?.result?.get() }
        listOf("sDefaultInstance", "sDelegatedInstance").forEach { static(WorkManagerImpl::class.java, it, null) }
        (static(JournalDatabase::class.java, "INSTANCE", null) as JournalDatabase?)?.close()
    }

    /** Sets a private static field and returns its old value. */
    private fun static(type: Class<*>, name: String, value: Any?): Any? =
        type.getDeclaredField(name).apply { isAccessible = true }.let { val old = it.get(null); it.set(null, value); old }
}
