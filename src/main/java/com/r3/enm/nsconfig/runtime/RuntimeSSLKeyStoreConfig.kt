/*
 * SSL key store settings: the base location and password, plus the alias and password of the key
 * itself.
 */
package com.r3.enm.nsconfig.runtime

import java.nio.file.Path
import java.nio.file.Paths

class RuntimeSSLKeyStoreConfig(
        override val location: Path,
        override val password: String,
        val keyAlias: String,
        val keyPassword: String
) : RuntimeKeyStoreConfig(location, password) {
    /**
     * Accepts the location as a string and turns it into a Path with Paths.get.
     */
    constructor(location: String, password: String, keyAlias: String, keyPassword: String) : this(Paths.get(location), password, keyAlias, keyPassword)
}
