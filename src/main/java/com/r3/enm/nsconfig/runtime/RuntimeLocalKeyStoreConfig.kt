/*
 * Local key store config whose file also serves as the base location; load passes createIfMissing,
 * false by default, on to X509KeyStore.fromFile.
 */
package com.r3.enm.nsconfig.runtime

import java.nio.file.Path

import net.sylarel.nodeapi.internal.crypto.X509KeyStore

class RuntimeLocalKeyStoreConfig(val file: Path, password: String) : RuntimeKeyStoreConfig(file, password) {
    fun load(createIfMissing: Boolean = false): X509KeyStore = X509KeyStore.fromFile(file, password, createIfMissing)
}
