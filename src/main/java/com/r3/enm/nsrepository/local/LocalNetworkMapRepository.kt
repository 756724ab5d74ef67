/*
 * Supplies a local signer with what it signs: the newest unsigned parameters, and a freshly built
 * map whenever it differs from the stored signed one. It also provides the calls that store the
 * signed results. Each read of latestUnsignedNetworkMap rebuilds the map, including any revocation
 * lookups.
 */
package com.r3.enm.nsrepository.local

import com.r3.enm.logging.LoggingContext
import com.r3.enm.nspersistence.impl.PersistentNetworkMapStorage
import com.r3.enm.nsrepository.*
import com.r3.enm.servicesclients.revocation.RevocationServiceClient
import net.sylarel.core.node.*

class LocalNetworkMapRepository(private val storage: PersistentNetworkMapStorage,
                                revocationClient: RevocationServiceClient?,
                                ctx: LoggingContext) {
    private val parametersRetriever = NetworkParametersRetriever(storage, ctx)
    private val builder = NetworkMapBuilder(storage, NodeInfoRetriever(storage, revocationClient, ctx), ctx)

    val latestUnsignedNetworkParameters: NetworkParameters? get() = parametersRetriever.latestUnsignedNetworkParameters()

    /** A map that differs from the current signed one; null when nothing changed. */
    val latestUnsignedNetworkMap: NetworkMap?
        get() = builder.build()?.takeIf { it != storage.signedNetworkMap?.verified(NetworkMap::class.java) }

    // Attaches the signature to the stored parameters row with the same hash, after which built
    // maps can name those parameters.
    fun persistSignedNetworkParameters(signed: SignedData<NetworkParameters>) = storage.saveSignedNetworkParameters(signed)

    // Appends a new map row, which becomes signedNetworkMap, so latestUnsignedNetworkMap stops
    // returning a map equal to it.
    fun persistSignedNetworkMap(signed: SignedData<NetworkMap>) = storage.saveNetworkMap(signed)
}
