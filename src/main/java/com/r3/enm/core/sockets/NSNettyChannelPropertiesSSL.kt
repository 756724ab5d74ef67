/*
 * Builds a Netty TLS context from a key store and a trust store, for either end of a connection.
 */
package com.r3.enm.core.sockets

import io.netty.handler.ssl.*
import javax.net.ssl.*

class NSNettyChannelPropertiesSSL(private val keyStore: SslKeyStoreConfig,
                                  private val trustStore: SslTrustStoreConfig,
                                  private val validate: Boolean = true) {
    fun sslContext(server: Boolean): SslContext {
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply {
            init(loadAndVerifyJKS(keyStore, validate).internal, keyStore.keyPassword.toCharArray())
        }
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply {
            init(loadAndVerifyJKS(trustStore, validate).internal)
        }
        // A server demands a client certificate, so both ends authenticate; a client presents the
        // key from its key store.
        val builder = if (server) SslContextBuilder.forServer(keys).clientAuth(ClientAuth.REQUIRE)
        else SslContextBuilder.forClient().keyManager(keys)
        // Only the ciphers and protocol versions listed in CIPHER_SUITES and TLS_VERSIONS are
        // allowed.
        return builder.trustManager(trust).ciphers(CIPHER_SUITES).protocols(TLS_VERSIONS).build()
    }
}
