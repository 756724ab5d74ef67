/*
 * Derives what the next network map should hold from stored data. NodeInfoRetriever lists the
 * hashes of stored node infos, dropping any whose legal identity certificate appears on a fetched
 * CRL. NetworkParametersRetriever returns the newest parameters only while they are still
 * unsigned. NetworkMapBuilder combines the sorted node hashes with the hash of the latest signed
 * parameters into a new, unsigned map.
 */
package com.r3.enm.nsrepository

import com.r3.enm.logging.LoggingContext
import com.r3.enm.nspersistence.impl.PersistentNetworkMapStorage
import com.r3.enm.servicesclients.revocation.RevocationServiceClient
import net.sylarel.core.crypto.SecureHash
import net.sylarel.core.node.NetworkMap
import java.util.concurrent.TimeUnit

/** Published node infos, less those whose certificate is on its issuer's CRL when a revocation client is given. */
class NodeInfoRetriever(private val storage: PersistentNetworkMapStorage,
                        private val revocationClient: RevocationServiceClient?,
                        private val ctx: LoggingContext) {
    /**
     * A non-null CRL is cached per issuer name for the rest of the call, so node infos that share
     * an issuer cause one fetch. Each fetch waits up to 30 seconds, and a timeout or failure
     * propagates out of the call. Sorting by hex makes the result independent of row order, so
     * equal sets of nodes give equal maps.
     */
    fun activeNodeInfoHashes(): List<SecureHash> {
        val crls = mutableMapOf<String, java.security.cert.X509CRL?>()
        return storage.getNodeInfos().filter { (hash, nodeInfo) ->
            val certificate = nodeInfo.legalIdentityCertificate
            // Without a revocation client every node info is kept and no CRL is fetched.
            val client = revocationClient ?: return@filter true
            val crl = crls.getOrPut(certificate.issuerX500Principal.name) {
                client.crlRetrieval(certificate.issuerX500Principal.name).get(30, TimeUnit.SECONDS).crl
            }
            (crl?.isRevoked(certificate) != true).also { if (!it) ctx.ops.info("Node info $hash of ${nodeInfo.legalName} left out: its certificate is revoked") }
        }.keys.sortedBy { it.hex }
    }
}

class NetworkParametersRetriever(private val storage: PersistentNetworkMapStorage, ctx: LoggingContext) {
    /**
     * Null both when no parameters are stored and when the newest ones are already signed.
     */
    fun latestUnsignedNetworkParameters() = storage.latestNetworkParameters?.takeIf { it.signed == null }?.networkParameters
}

class NetworkMapBuilder(private val storage: PersistentNetworkMapStorage,
                        private val nodeInfoRetriever: NodeInfoRetriever,
                        ctx: LoggingContext) {
    /**
     * Null until some parameters are signed; the map then names the newest signed parameters even
     * if newer unsigned ones exist.
     */
    fun build(): NetworkMap? = storage.latestSignedNetworkParameters?.let { NetworkMap(nodeInfoRetriever.activeNodeInfoHashes(), it.hash) }
}
