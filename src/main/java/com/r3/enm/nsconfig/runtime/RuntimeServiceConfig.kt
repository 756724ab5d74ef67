/*
 * Runtime settings for a service, such as its listen address, database and shell, plus socket, TLS
 * and remote-service settings.
 */
package com.r3.enm.nsconfig.runtime

import com.r3.enm.nsconfig.runtime.enmdb.RuntimeENMDBConfig
import net.sylarel.core.utilities.NetworkHostAndPort

open class RuntimeServiceConfig(val address: NetworkHostAndPort,
                                val database: RuntimeENMDBConfig,
                                val shell: RuntimeShellConfig) {
    /**
     * The config parser leaves this flag false unless shell.enabled is set.
     */
    fun shouldStartShell() = shell.enabled
}

class RuntimeShellConfig(val enabled: Boolean)

/**
 * Pairs the key store and trust store that both ends of a TLS connection need.
 */
class RuntimeSSLConfig(val keyStore: RuntimeSSLKeyStoreConfig, val trustStore: RuntimeSSLTrustStoreConfig)

class RuntimeSocketConfig(val port: Int, val ssl: RuntimeSSLConfig? = null)

/** Where a remote service listens; a client with reconnect set connects again when the connection drops. */
open class RuntimeRemoteENMServiceConfig(val host: String,
                                         val port: Int,
                                         val reconnect: Boolean,
                                         val verifyCertificates: Boolean,
                                         val ssl: RuntimeSSLConfig?)
