/*
 * Trust store settings holding only the file path and its password.
 */
package com.r3.enm.core.sockets

import java.nio.file.Path

data class SslTrustStoreConfig(
    override val location: Path,
    override val password: String
) : KeyStoreConfig(location, password)
