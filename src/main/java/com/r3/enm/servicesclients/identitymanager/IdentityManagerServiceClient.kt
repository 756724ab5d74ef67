/*
 * Socket client for the identity manager; replies are decoded by readENMServiceMessage. Each call
 * sends one message and casts the reply promise to the expected type with no runtime check. A
 * reply of another type therefore fails only when its value is used.
 */
package com.r3.enm.servicesclients.identitymanager

import com.r3.enm.core.sockets.SocketConfig
import com.r3.enm.core.sockets.client.*
import com.r3.enm.corewrapper.sockets.logging.NSNettyLogWrapper
import com.r3.enm.logging.*
import com.r3.enm.servicesapi.*
import com.r3.enm.servicesclients.ping.ENMServiceClient
import net.sylarel.core.crypto.SecureHash
import net.sylarel.core.internal.uncheckedCast

class IdentityManagerServiceClient(remoteHost: String, remotePort: Int, config: SocketConfig, override val ctx: LoggingContext) :
        NSNettyClient(remoteHost, remotePort, NSClientDispatcher(ctx), ::readENMServiceMessage, NSNettyLogWrapper(ctx, "Identity Manager Client"), config),
        ENMServiceClient<ENMPingResponse>, ENMLoggable {
    override fun pingServer(): NSSocketMessagePromise<ENMPingResponse> = uncheckedCast(writeAndRead(ENMPingMessage()))

    /**
     * Looks up a signing request by the public key hash, as PublicKey.hash produces it.
     */
    fun getRequest(publicKeyHash: SecureHash): NSSocketMessagePromise<CsrLookupResponse> = uncheckedCast(writeAndRead(CsrLookupMessage(publicKeyHash)))
}
