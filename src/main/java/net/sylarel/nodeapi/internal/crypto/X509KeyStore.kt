/*
 * KeyStore wrapper that uses the store password as the default key password.
 */
package net.sylarel.nodeapi.internal.crypto

import java.nio.file.*
import java.security.*
import java.security.cert.X509Certificate

class X509KeyStore(val internal: KeyStore, private val storePassword: String) {
    fun aliases(): List<String> = internal.aliases().toList()

    /**
     * Throws if the alias is missing or its certificate is not X.509.
     */
    fun getCertificate(alias: String): X509Certificate = internal.getCertificate(alias) as X509Certificate

    fun getPrivateKey(alias: String, keyPassword: String = storePassword): PrivateKey =
            internal.getKey(alias, keyPassword.toCharArray()) as PrivateKey

    companion object {
        fun fromFile(keyStoreFile: Path, storePassword: String, createNew: Boolean = false): X509KeyStore {
            val keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
            // A new empty store is created only when requested and the file is absent, and it is
            // not written to disk here. Otherwise a missing file throws from newInputStream.
            if (createNew && !Files.exists(keyStoreFile)) keyStore.load(null, null)
            else Files.newInputStream(keyStoreFile).use { keyStore.load(it, storePassword.toCharArray()) }
            return X509KeyStore(keyStore, storePassword)
        }
    }
}
