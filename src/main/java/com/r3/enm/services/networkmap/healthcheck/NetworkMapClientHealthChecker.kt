/*
 * Supplies the remote service clients that a network map health check probes: one for the identity
 * manager and one for the revocation service, keyed by their ClientHealthChecker.ClientType
 * descriptions. Each client is built from its own runtime remote-service config. A dependency
 * configured as NullRuntimeRemoteENMServiceConfig gets a null entry instead of a client, so both
 * keys always appear in the map. fromConfig builds the checker straight from a
 * RuntimeNetworkMapConfig.
 */
package com.r3.enm.services.networkmap.healthcheck

import com.r3.corda.networkmanage.common.healthcheck.ClientHealthChecker
import com.r3.enm.core.sockets.client.NSNettyClient
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.runtime.NullRuntimeRemoteENMServiceConfig
import com.r3.enm.nsconfig.runtime.RuntimeNetworkMapConfig
import com.r3.enm.nsconfig.runtime.RuntimeRemoteENMServiceConfig
import com.r3.enm.nsutils.nsNetty
import com.r3.enm.servicesclients.identitymanager.IdentityManagerServiceClient
import com.r3.enm.servicesclients.revocation.RevocationServiceClient

class NetworkMapClientHealthChecker(
        private val identityManagerConfig: RuntimeRemoteENMServiceConfig,
        private val revocationConfig: RuntimeRemoteENMServiceConfig,
        ctx_: LoggingContext
) : ClientHealthChecker(), ENMLoggable {

    /**
     * Logging from this checker, and from every client it creates, goes under the
     * NMClientHealthCheck sub-context.
     */
    override val ctx: LoggingContext =
            ctx_.subContext("NMClientHealthCheck")

    override fun createEnmServiceClients(): Map<String, NSNettyClient?> {
        return mapOf(
                ClientHealthChecker.ClientType.IDENTITY_MANAGER.description to if (identityManagerConfig is NullRuntimeRemoteENMServiceConfig) {
                    null
                } else {
                    IdentityManagerServiceClient(identityManagerConfig.host, identityManagerConfig.port,
                            identityManagerConfig.nsNetty(), ctx)
                },
                ClientHealthChecker.ClientType.REVOCATION.description to if (revocationConfig is NullRuntimeRemoteENMServiceConfig) {
                    null
                } else {
                    RevocationServiceClient(revocationConfig.host, revocationConfig.port,
                            revocationConfig.nsNetty(), ctx)
                }
        )
    }

    companion object {
        /**
         * Passes the identityManager and revocation sections of the network map config, in that
         * constructor order.
         */
        fun fromConfig(config: RuntimeNetworkMapConfig, ctx: LoggingContext): NetworkMapClientHealthChecker {
            return NetworkMapClientHealthChecker(config.identityManager, config.revocation, ctx)
        }
    }
}
