/*
 * Serves the network map over HTTP. Nodes publish signed node infos and fetch the signed map, node
 * infos and signed parameters by hash, while a separate user handler lists stored nodes as text.
 * Found objects are returned serialized, and a missing object gives 404. A failed version check, a
 * hash that does not parse or a body that does not deserialize throws, and the base handler turns
 * that into a 400 with the exception message.
 */
package com.r3.enm.services.networkmap.webservice

import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.runtime.RuntimeNetworkMapConfig
import com.r3.enm.nspersistence.impl.*
import com.r3.enm.nswebservice.*
import com.r3.enm.services.networkmap.NodeInfoPublisher
import net.sylarel.core.crypto.SecureHash
import net.sylarel.core.node.*
import net.sylarel.core.serialization.*

private fun found(obj: Any?) = obj?.let { ENMResponse(200, it.serialize().bytes) } ?: ENMResponse(404, "Not found")

class NetworkMapRESTProtocol(private val nodeInfoStorage: PersistentNodeInfoStorage,
                             private val networkMapStorage: PersistentNetworkMapStorage,
                             private val config: RuntimeNetworkMapConfig,
                             private val publisher: NodeInfoPublisher,
                             private val ctx: LoggingContext) : ENMRestHandler("/network-map") {
    override fun respond(method: String, subPath: String, query: Map<String, String>, body: ByteArray): ENMResponse {
        // Splits subPath at the first slash: node-info/ab12 gives what=node-info and hash=ab12; a
        // path with no slash gives an empty hash.
        val (what, hash) = subPath.substringBefore('/') to subPath.substringAfter('/', "")
        return when {
            // Publishing calls verified to get the node info and rejects platform versions below
            // the configured minimum. require throws an IllegalArgumentException, which becomes a
            // 400 with this message; on success the reply is the stored hash in hex.
            method == "POST" && what == "publish" -> {
                val signed = body.deserialize<SignedData<NodeInfo>>()
                val nodeInfo = signed.verified(NodeInfo::class.java)
                val minimum = config.versionInfoValidation.minimumPlatformVersion
                require(nodeInfo.platformVersion >= minimum) { "Node's platform version ${nodeInfo.platformVersion} is lower than the minimum $minimum" }
                ENMResponse(200, publisher.publish(signed, nodeInfo).hex)
            }
            // An empty path returns the current signed map for any method, or 404 before the first
            // map is saved.
            what.isEmpty() -> found(networkMapStorage.signedNetworkMap)
            what == "node-info" -> found(nodeInfoStorage.getSignedNodeInfo(SecureHash.parse(hash)))
            // Parameters that exist but are unsigned give 404, just like missing ones, because
            // only the signed form is served.
            what == "network-parameters" -> found(networkMapStorage.getNetworkParameters(SecureHash.parse(hash))?.signed)
            else -> ENMResponse(404, "Not found")
        }
    }
}

class NetworkMapRESTUserProtocol(private val nodeInfoStorage: PersistentNodeInfoStorage,
                                 private val networkMapStorage: PersistentNetworkMapStorage,
                                 config: RuntimeNetworkMapConfig,
                                 ctx: LoggingContext) : ENMRestHandler("/network-map-user") {
    override fun respond(method: String, subPath: String, query: Map<String, String>, body: ByteArray): ENMResponse {
        // Only GET on nodes is served; every other request gets 404.
        if (method != "GET" || subPath != "nodes") return ENMResponse(404, "Not found")
        return ENMResponse(200, describeNodes(nodeInfoStorage, networkMapStorage))
    }
}

fun describeNodes(nodeInfoStorage: PersistentNodeInfoStorage, networkMapStorage: PersistentNetworkMapStorage): String {
    // Hashes named in the current signed map; this is empty before any map exists, so every node
    // then shows inMap=false.
    val inMap = networkMapStorage.signedNetworkMap?.verified(NetworkMap::class.java)?.nodeInfoHashes.orEmpty()
    // One newline-terminated line per node, ordered by legal name; the result is empty when no
    // nodes are stored.
    return nodeInfoStorage.getNodes().joinToString("") { "${it.hash} ${it.legalName} platformVersion=${it.platformVersion} privateNetwork=${it.privateNetworkId} inMap=${it.hash in inMap}\n" }
}
