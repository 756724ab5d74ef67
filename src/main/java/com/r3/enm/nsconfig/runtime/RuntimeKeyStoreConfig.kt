/*
 * Base holding the file location and password that the runtime key store and trust store configs
 * share.
 */
package com.r3.enm.nsconfig.runtime

import java.nio.file.Path

abstract class RuntimeKeyStoreConfig(
        open val location: Path,
        open val password: String
)
