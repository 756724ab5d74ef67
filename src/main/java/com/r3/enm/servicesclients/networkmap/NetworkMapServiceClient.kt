/*
 * Socket client for the network map service whose one request is a ping. Replies are decoded by
 * readENMServiceMessage, and the promise is cast unchecked to ENMPingResponse.
 */
package com.r3.enm.servicesclients.networkmap

import com.r3.enm.core.sockets.SocketConfig
import com.r3.enm.core.sockets.client.*
import com.r3.enm.corewrapper.sockets.logging.NSNettyLogWrapper
import com.r3.enm.logging.LoggingContext
import com.r3.enm.servicesapi.*
import com.r3.enm.servicesclients.ping.ENMServiceClient
import net.sylarel.core.internal.uncheckedCast

class NetworkMapServiceClient(remoteHost: String, remotePort: Int, config: SocketConfig, ctx: LoggingContext) :
        NSNettyClient(remoteHost, remotePort, NSClientDispatcher(ctx), ::readENMServiceMessage, NSNettyLogWrapper(ctx, "Network Map Client"), config),
        ENMServiceClient<ENMPingResponse> {
    override fun pingServer(): NSSocketMessagePromise<ENMPingResponse> = uncheckedCast(writeAndRead(ENMPingMessage()))
}
