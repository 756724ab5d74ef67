/*
 * SSL trust store settings with only a location and password; the second constructor resolves a
 * string location with Paths.get.
 */
package com.r3.enm.nsconfig.runtime

import java.nio.file.Path
import java.nio.file.Paths

class RuntimeSSLTrustStoreConfig(
        override val location: Path,
        override val password: String
) : RuntimeKeyStoreConfig(location, password) {
    constructor(location: String, password: String) : this(Paths.get(location), password)
}
