/*
 * Settings for a local signer: the key store, key alias and password, and the signing interval and
 * timeout.
 */
package com.r3.enm.nsconfig.runtime

class RuntimeLocalSignerConfig(val keyStore: RuntimeLocalKeyStoreConfig,
                               val keyAlias: String,
                               val keyPassword: String,
                               val signInterval: Long,
                               val timeout: Long)
