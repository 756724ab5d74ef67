/*
 * Base holding a store file's path and the password that opens it.
 */
package com.r3.enm.core.sockets

import java.nio.file.Path

abstract class KeyStoreConfig(
    open val location: Path,
    open val password: String
)
