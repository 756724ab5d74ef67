/*
 * Describes an SSL truststore as the user configures it. The base class gets a "location" rule
 * from trustStoreLocationCheck, and instantiate passes location and password on to
 * RuntimeSSLTrustStoreConfig.
 */
package com.r3.enm.nsconfig.user

import com.r3.enm.nsconfig.ValidationRule
import com.r3.enm.nsconfig.runtime.RuntimeSSLTrustStoreConfig

/**
 * Unlike the keystore config, this type has no key password or alias, so there is no fallback
 * step.
 */
data class UserSSLTrustStoreConfig(override val location: String,
                                   override val password: String,
                                   override val validate: Boolean = true) :
        KeyStoreConfig<RuntimeSSLTrustStoreConfig>(location, password, validate,
                ValidationRule("location",
                        "File for TrustStore \"$location\" does NOT exist",
                        trustStoreLocationCheck(location, validate)
                )) {

    /** Runtime config instantiator function */
    override val instantiate = { RuntimeSSLTrustStoreConfig(location, password) }
}
