/*
 * Shared TLS cipher suites and protocol versions, plus a key store loader that can check
 * certificate validity dates.
 */
package com.r3.enm.core.sockets

import net.sylarel.nodeapi.internal.crypto.X509KeyStore
import org.slf4j.LoggerFactory

 val CIPHER_SUITES = listOf(
        "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
        "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256")

 val TLS_VERSIONS = listOf("TLSv1.2")


 fun loadAndVerifyJKS( keyStore: KeyStoreConfig, validate: Boolean = true): X509KeyStore {
    val store = X509KeyStore.fromFile(keyStore.location, keyStore.password)
    if (validate) {
        for (alias in store.aliases()) {
            LoggerFactory.getLogger(NSNettyChannelPropertiesSSL::class.java).info("Cert:$alias Valid:${try {
                store.getCertificate(alias).checkValidity(); true}
            catch (ex: Exception) {false}}")
            // Repeats the check outside the try, so an expired or not-yet-valid certificate throws
            // and stops loading. The log line above only records the outcome.
            store.getCertificate(alias).checkValidity()
        }
    }
    return store
}
