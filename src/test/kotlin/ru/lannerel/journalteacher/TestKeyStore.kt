/*
 * Registers a JCA provider under the name AndroidKeyStore at the highest preference; it serves a
 * KeyStore and an AES KeyGenerator. Both work on one in-memory JCEKS store held by the object.
 * Generator takes the alias from a KeyGenParameterSpec, creates the key with SunJCE and puts it in
 * the store, and Spi reads it back from there. The store belongs to the object rather than to the
 * provider, so keys outlive remove and install within one JVM.
 */
package ru.lannerel.journalteacher

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/**
 * Test-only "AndroidKeyStore" JCA provider: Robolectric has none, and AppPrefs' MasterKey needs one.
 * Keys live in an in-memory JCEKS store. [install] before a test, [remove] after it
 * (java.security.Security is global to the JVM).
 */
object TestKeyStore {
    /**
     * Every entry is stored and read with this empty password, whatever password the caller
     * passes.
     */
    private val password = CharArray(0)
    /**
     * A KeyStore must be loaded before use; load(null, null) creates an empty one.
     */
    private val store: KeyStore = KeyStore.getInstance("JCEKS").apply { load(null, null) }

    @JvmStatic
    fun install() {
        // insertProviderAt adds nothing and returns -1 when a provider of that name is already
        // installed, so the old one is removed first.
        remove()
        // Position 1 makes this provider the first one asked for AndroidKeyStore and AES key
        // generators.
        Security.insertProviderAt(TestProvider(), 1)
    }

    @JvmStatic
    fun remove() {
        Security.removeProvider("AndroidKeyStore")
    }

    private class TestProvider : Provider("AndroidKeyStore", "1.0", "test keystore") {
        init {
            // newInstance is overridden so that each service builds its engine directly instead of
            // through the class name.
            putService(object : Service(this, "KeyStore", "AndroidKeyStore", Spi::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = Spi()
            })
            putService(object : Service(this, "KeyGenerator", "AES", Generator::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = Generator()
            })
        }
    }

    class Spi : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = store.getKey(alias, TestKeyStore.password)
        /**
         * Only secret key entries exist, so there are never certificates.
         */
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = store.getCreationDate(alias)
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            store.setKeyEntry(alias, key, TestKeyStore.password, chain)
        /**
         * Raw key bytes and certificate entries are rejected.
         */
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) = store.deleteEntry(alias)
        override fun engineAliases(): Enumeration<String> = store.aliases()
        override fun engineContainsAlias(alias: String): Boolean = store.containsAlias(alias)
        override fun engineSize(): Int = store.size()
        override fun engineIsKeyEntry(alias: String): Boolean = store.isKeyEntry(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * Storing and loading do nothing; all state lives in the in-memory store.
         */
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    class Generator : KeyGeneratorSpi() {
        private var alias = ""
        /**
         * The default is 256 bits until an init call gives another size.
         */
        private var size = 256

        override fun engineInit(random: SecureRandom?) = Unit
        override fun engineInit(keysize: Int, random: SecureRandom?) {
            size = keysize
        }
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // Any other parameter type throws ClassCastException.
            val spec = params as KeyGenParameterSpec
            alias = spec.keystoreAlias
            // KeyGenParameterSpec reports -1 when no size was set, so any value that is not
            // positive falls back to 256.
            size = spec.keySize.takeIf { it > 0 } ?: 256
        }
        override fun engineGenerateKey(): SecretKey {
            // SunJCE is named explicitly because a plain AES lookup would find this provider first
            // and come back to Generator.
            val key = KeyGenerator.getInstance("AES", "SunJCE").apply { init(size) }.generateKey()
            // The alias stays "" unless the spec init ran.
            store.setKeyEntry(alias, key, password, null)
            return key
        }
    }
}
