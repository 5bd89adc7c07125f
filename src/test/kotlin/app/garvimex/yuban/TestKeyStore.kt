/*
 * Registers a JCA provider under the name "AndroidKeyStore" that serves one KeyStore type and one
 * AES KeyGenerator, both backed by the single `keys` map. A key made with
 * KeyGenerator.getInstance("AES", NAME) and initialised with a KeyGenParameterSpec is stored under
 * that spec's alias, so KeyStore.getInstance(NAME).getKey(alias) returns the same key afterwards.
 * Every read and write locks the map. Nothing clears it except deleteEntry, so keys outlive
 * individual tests. install() must run before code under test asks for the provider.
 */
package app.garvimex.yuban

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Test helper: an in-memory "AndroidKeyStore" JCA provider (AES keys only), since the JVM that
 * runs Robolectric has none. Keys live for the test JVM; install() is idempotent.
 */
object TestKeyStore {
    /**
     * Shared by every Store and Gen instance, so any KeyStore object sees keys made by any
     * generator; always accessed under its own lock.
     */
    private val keys = mutableMapOf<String, SecretKey>()

    fun install() {
        // A second install() returns here, so the provider is registered only once per JVM however
        // many tests call it.
        if (Security.getProvider(NAME) != null) return
        Security.addProvider(object : Provider(NAME, "1.0", "in-memory test keystore") {
            init {
                // newInstance is overridden to return a fresh Store itself, so construction does
                // not go through the class name given to the Service.
                putService(object : Service(this, "KeyStore", NAME, Store::class.java.name, null, null) {
                    override fun newInstance(constructorParameter: Any?): Any = Store()
                })
                // Only the "AES" algorithm is registered, so a request for any other key algorithm
                // from this provider finds no service.
                putService(object : Service(this, "KeyGenerator", "AES", Gen::class.java.name, null, null) {
                    override fun newInstance(constructorParameter: Any?): Any = Gen()
                })
            }
        })
    }

    private const val NAME = "AndroidKeyStore"

    /**
     * Holds no state of its own; each method reads or writes the shared map. Load and store do
     * nothing, so KeyStore.load(null) succeeds and nothing is ever written out.
     */
    private class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = synchronized(keys) { keys[alias] }
        override fun engineContainsAlias(alias: String) = synchronized(keys) { alias in keys }
        override fun engineAliases(): Enumeration<String> = synchronized(keys) { Collections.enumeration(keys.keys.toList()) }
        override fun engineSize() = synchronized(keys) { keys.size }
        override fun engineDeleteEntry(alias: String) { synchronized(keys) { keys.remove(alias) } }
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            // A key that is not a SecretKey fails here with ClassCastException.
            synchronized(keys) { keys[alias] = key as SecretKey }
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        /**
         * There are no certificate entries: certificate lookups return null and
         * engineIsCertificateEntry is always false.
         */
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        /**
         * Every alias in the map is a key entry.
         */
        override fun engineIsKeyEntry(alias: String) = engineContainsAlias(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
    }

    private class Gen : KeyGeneratorSpi() {
        private var alias = ""
        /**
         * With the default 256 bits, a generated key is 32 bytes.
         */
        private var bits = 256

        override fun engineInit(random: SecureRandom?) = Unit
        /**
         * The random source is ignored. A keysize of 128, for example, gives a 16-byte key.
         */
        override fun engineInit(keysize: Int, random: SecureRandom?) { bits = keysize }
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            // Any spec other than KeyGenParameterSpec fails the cast. A non-positive keySize
            // leaves the current bit count unchanged.
            val spec = params as KeyGenParameterSpec
            alias = spec.keystoreAlias
            if (spec.keySize > 0) bits = spec.keySize
        }

        override fun engineGenerateKey(): SecretKey {
            // A new SecureRandom fills bits / 8 bytes, so 256 gives 32 random bytes.
            val key = SecretKeySpec(ByteArray(bits / 8).also { SecureRandom().nextBytes(it) }, "AES")
            // Storing under the alias is what lets the Store find the key; generating again for
            // the same alias replaces the earlier key.
            synchronized(keys) { keys[alias] = key }
            return key
        }
    }
}
