/*
 * Describes an SSL keystore as the user configures it. The base class gets a "location" rule whose
 * check comes from keyStoreLocationCheck with the validate flag. The instantiate lambda then
 * builds a RuntimeSSLKeyStoreConfig, using the store password as the key password when the key
 * password is blank.
 */
package com.r3.enm.nsconfig.user

import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.ValidationRule
import com.r3.enm.nsconfig.runtime.RuntimeSSLKeyStoreConfig

/**
 * keyPassword already defaults to password when it is left out, so the fallback in instantiate
 * only catches a value that was given blank, such as keyPassword = "  ".
 */
data class UserSSLKeyStoreConfig(override val location: String,
                                 override val password: String,
                                 override val validate: Boolean = true,
                                 override val ctx: LoggingContext = LoggingContext(),
                                 val keyPassword: String = password,
                                 val keyAlias: String = "") :
        KeyStoreConfig<RuntimeSSLKeyStoreConfig>(location, password, validate,
                ValidationRule("location",
                        "File for KeyStore \"$location\" does NOT exist",
                        keyStoreLocationCheck(location, validate)
                )),
        ENMLoggable {

    /** Runtime config instantiator function */
    override val instantiate = {
        val runtimeKeyPassword =
            if (keyPassword.isBlank()) {
                // This message is logged on every call to instantiate, because the lambda body
                // runs again on each invocation.
                opsLogger.info("Configuration setting 'keyPassword' is missing. Defaulting to keystore password")
                password
            } else {
                keyPassword
            }
        RuntimeSSLKeyStoreConfig(location, password, keyAlias, runtimeKeyPassword)
    }
}
