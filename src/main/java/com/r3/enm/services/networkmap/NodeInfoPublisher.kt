/*
 * Stores a published node info and tags it with the private network its identity key was enrolled
 * for. The identity manager is queried by the hash of the legal identity public key, waiting up to
 * 30 seconds. A returned id that names no stored private network is dropped, so the node is then
 * stored without a private network.
 */
package com.r3.enm.services.networkmap

import com.r3.enm.logging.*
import com.r3.enm.nspersistence.impl.*
import com.r3.enm.servicesclients.identitymanager.IdentityManagerServiceClient
import net.sylarel.core.crypto.SecureHash
import net.sylarel.core.internal.hash
import net.sylarel.core.node.*
import java.util.concurrent.TimeUnit

/** With an identity manager client, the node joins the existing private network its key was enrolled for. */
class NodeInfoPublisher(private val privateNetworkStorage: PersistentPrivateNetworkStorage,
                        private val nodeInfoStorage: PersistentNodeInfoStorage,
                        private val identityManagerServiceClient: IdentityManagerServiceClient?,
                        override val ctx: LoggingContext) : ENMLoggable {
    fun publish(signed: SignedData<NodeInfo>, nodeInfo: NodeInfo): SecureHash {
        // Null when there is no client, when the lookup finds no request, or when the named
        // network does not exist.
        val privateNetworkId = identityManagerServiceClient?.let { client ->
            client.getRequest(nodeInfo.legalIdentityCertificate.publicKey.hash).get(30, TimeUnit.SECONDS).privateNetworkId
                    ?.takeIf { privateNetworkStorage.getPrivateNetwork(it) != null }
        }
        // Replaces any earlier node info with the same legal name.
        return nodeInfoStorage.putNodeInfo(signed, nodeInfo, privateNetworkId)
    }
}
