/*
 * Builds socket settings from runtime config, copying the key store and trust store only when SSL
 * is configured.
 */
package com.r3.enm.nsutils

import com.r3.enm.core.sockets.*
import com.r3.enm.nsconfig.runtime.*

private fun socketConfig(reconnect: Boolean, verifyCertificates: Boolean, ssl: RuntimeSSLConfig?) = SocketConfig(reconnect,
        ssl?.keyStore?.let { SslKeyStoreConfig(it.location, it.password, it.keyPassword, it.keyAlias) },
        ssl?.trustStore?.let { SslTrustStoreConfig(it.location, it.password) },
        verifyCertificates)

/**
 * Listener sockets never reconnect and always verify certificates.
 */
fun RuntimeSocketConfig.nsNetty() = socketConfig(false, true, ssl)

/**
 * An explicit reconnect overrides the configured value; null keeps it.
 */
fun RuntimeRemoteENMServiceConfig.nsNetty(reconnect: Boolean? = null) = socketConfig(reconnect ?: this.reconnect, verifyCertificates, ssl)
