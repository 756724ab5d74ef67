/*
 * Key store settings whose key password defaults to the store password. asTrustStore reopens the
 * same file as a trust store.
 */
package com.r3.enm.core.sockets

import java.nio.file.Path

data class SslKeyStoreConfig(
    override val location: Path,
    override val password: String,
    val keyPassword: String = password,
    val keyAlias: String = ""
) : KeyStoreConfig(location, password) {
    fun asTrustStore() = SslTrustStoreConfig(location, password)
}
