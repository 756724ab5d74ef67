/*
 * Runtime settings for the network map service: address, database and shell go to the
 * RuntimeServiceConfig base, and this class adds the remaining service settings.
 */
package com.r3.enm.nsconfig.runtime

import com.r3.enm.nsconfig.runtime.enmdb.RuntimeENMDBConfig
import com.r3.enm.nsconfig.user.VersionInfoValidationConfig

import net.sylarel.core.utilities.NetworkHostAndPort

/**
 * checkRevocation defaults to false and privateNetworkAutoEnrolment to true. Required parameters
 * follow checkRevocation, so callers that leave it out must name the later arguments.
 */
open class RuntimeNetworkMapConfig(
        address: NetworkHostAndPort,
        val pollingInterval: Long,
        database: RuntimeENMDBConfig,
        shell: RuntimeShellConfig,
        val versionInfoValidation: VersionInfoValidationConfig,
        val localSigner: RuntimeLocalSignerConfig?,
        val enmListener: RuntimeSocketConfig,
        val checkRevocation: Boolean = false,
        val identityManager: RuntimeRemoteENMServiceConfig,
        val revocation: RuntimeRemoteENMServiceConfig,
        val privateNetworkAutoEnrolment: Boolean = true
) : RuntimeServiceConfig(address, database, shell)
