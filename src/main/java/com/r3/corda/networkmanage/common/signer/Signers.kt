/*
 * Signs network parameters or a network map with a local key and saves the signed result to the
 * local repository, logging each one.
 */
package com.r3.corda.networkmanage.common.signer

import com.r3.enm.logging.LoggingContext
import com.r3.enm.nslocalsigner.LocalSigner
import com.r3.enm.nsrepository.local.LocalNetworkMapRepository
import net.sylarel.core.node.*

class NetworkParametersSigner(private val repository: LocalNetworkMapRepository, private val signer: LocalSigner, private val ctx: LoggingContext) {
    fun signAndPersist(parameters: NetworkParameters) {
        // Signing runs before saving, so a signing failure leaves the repository untouched and
        // logs nothing.
        repository.persistSignedNetworkParameters(signer.sign(parameters))
        ctx.ops.info("Signed network parameters $parameters")
    }
}

class NetworkMapSigner(private val repository: LocalNetworkMapRepository, private val signer: LocalSigner, private val ctx: LoggingContext) {
    fun signAndPersist(networkMap: NetworkMap) {
        repository.persistSignedNetworkMap(signer.sign(networkMap))
        ctx.ops.info("Signed a network map of ${networkMap.nodeInfoHashes.size} nodes")
    }
}
