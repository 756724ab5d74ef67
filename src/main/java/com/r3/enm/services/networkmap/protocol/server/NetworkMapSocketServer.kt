/*
 * Socket listener for the network map service that answers only pings; any other message throws an
 * IllegalArgumentException whose text includes the message.
 */
package com.r3.enm.services.networkmap.protocol.server

import com.r3.enm.core.sockets.*
import com.r3.enm.core.sockets.server.NSNettyServer
import com.r3.enm.corewrapper.sockets.logging.NSNettyLogWrapper
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nspersistence.impl.PersistentNetworkMapStorage
import com.r3.enm.nsrepository.*
import com.r3.enm.servicesapi.*

class NetworkMapSocketServer(port: Int,
                             networkMapStorage: PersistentNetworkMapStorage,
                             nodeInfoRetriever: NodeInfoRetriever,
                             networkParametersRetriever: NetworkParametersRetriever,
                             networkMapBuilder: NetworkMapBuilder,
                             ctx: LoggingContext,
                             config: SocketConfig) : NSNettyServer(port, ::readENMServiceMessage, NSNettyLogWrapper(ctx, "Network Map Listener"), config) {
    // A ping reply has no payload and reads nothing from storage.
    override fun respond(request: NSSocketMessage<*>): NSSocketMessage<*> = when (request) {
        is ENMPingMessage -> ENMPingResponse()
        else -> throw IllegalArgumentException("Not a request: $request")
    }
}
