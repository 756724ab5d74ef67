/*
 * Revocation client plumbing: a dispatcher that adds nothing to NSClientDispatcher, and a decoder
 * that passes each type number and buffer to readRevocationMessage.
 */
package com.r3.enm.servicesclients.revocation

import com.r3.enm.core.sockets.*
import com.r3.enm.core.sockets.client.NSClientDispatcher
import com.r3.enm.logging.LoggingContext
import com.r3.enm.servicesapi.revocation.handlers.readRevocationMessage
import io.netty.buffer.ByteBuf

class RevocationProtocolClientDispatcher(ctx: LoggingContext) : NSClientDispatcher(ctx)

object RevocationServiceClientLambda : NSSocketMessageDecoder {
    override fun invoke(type: Int, b: ByteBuf): NSSocketMessage<*> = readRevocationMessage(type, b)
}
