/*
 * Builds a health checker for the signing service's downstream services by turning each configured
 * signer into a network client keyed by its service-location alias. fromConfig resolves each
 * signer's host, port and socket settings, picks the client kind from the signing type, and passes
 * the finished map to the constructor. createEnmServiceClients then hands that same map to the
 * base checker.
 */
package com.r3.corda.networkmanage.shared.healthcheck

import com.r3.corda.networkmanage.common.healthcheck.ClientHealthChecker
import com.r3.enm.core.sockets.SocketConfig
import com.r3.enm.core.sockets.client.NSNettyClient
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.runtime.signingservice.RuntimeSigningServiceConfig
import com.r3.enm.nsconfig.user.signingservice.SigningType
import com.r3.enm.nsutils.nsNetty
import com.r3.enm.servicesclients.identitymanager.IdentityManagerServiceClient
import com.r3.enm.servicesclients.networkmap.NetworkMapServiceClient
import com.r3.enm.servicesclients.revocation.RevocationServiceClient

class SignerClientHealthChecker(
        private val serviceClients: Map<String, NSNettyClient>,
        ctx_: LoggingContext
) : ClientHealthChecker(), ENMLoggable {
    override val ctx = ctx_.subContext("SignerClientHealthChecker")

    companion object {
        fun fromConfig(config: RuntimeSigningServiceConfig, ctx: LoggingContext): SignerClientHealthChecker {
            class ServiceDetails(val alias: String, val host: String, val port: Int, val socketConfig: SocketConfig, val type: SigningType)

            val addresses = mutableListOf<ServiceDetails>()
            for (signer in config.signers.values) {
                /**
                 * getValue throws NoSuchElementException when a signer names an alias missing from
                 * serviceLocations, so a bad config fails here, before any client is built.
                 */
                val address = config.serviceLocations.getValue(signer.serviceLocationAlias).let {
                    ServiceDetails(signer.serviceLocationAlias, it.host, it.port, it.nsNetty(), signer.type)
                }
                addresses.add(address)
            }

            val clients = addresses.map { address ->
                address.alias to when (address.type) {
                    SigningType.CSR -> IdentityManagerServiceClient(address.host, address.port, address.socketConfig, ctx)
                    SigningType.CRL -> RevocationServiceClient(address.host, address.port, address.socketConfig, ctx)
                    SigningType.NETWORK_MAP -> NetworkMapServiceClient(address.host, address.port, address.socketConfig, ctx)
                    // Both network map and network parameters signing talk to the network map
                    // service client.
                    SigningType.NETWORK_PARAMETERS -> NetworkMapServiceClient(address.host, address.port, address.socketConfig, ctx)
                }
            }.toMap()
            return SignerClientHealthChecker(clients, ctx)
        }
    }

    /**
     * Returns the map built once in fromConfig, so every call yields the same client instances.
     */
    override fun createEnmServiceClients(): Map<String, NSNettyClient> {
        return serviceClients
    }
}
