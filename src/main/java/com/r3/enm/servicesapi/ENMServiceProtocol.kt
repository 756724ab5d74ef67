/*
 * Message set shared by the service sockets: ping and CSR lookup requests together with their
 * responses. readENMServiceMessage rebuilds a message from a numeric type and its payload. The
 * type is looked up by the enum's position, so reordering the entries changes how incoming
 * messages are read.
 */
package com.r3.enm.servicesapi

import com.r3.enm.core.sockets.*
import com.r3.enm.servicesapi.ENMServiceProtocol.*
import io.netty.buffer.ByteBuf
import net.sylarel.core.crypto.SecureHash
import net.sylarel.core.serialization.*

enum class ENMServiceProtocol {
    PING,
    PING_RESPONSE,
    CSR_LOOKUP,
    CSR_LOOKUP_RESPONSE
}

class ENMPingMessage : NSSocketMessageResponds<ENMServiceProtocol>(PING)

class ENMPingResponse : NSSocketMessage<ENMServiceProtocol>(PING_RESPONSE)

/**
 * The payload is the hash's hex text with no length prefix; the reader takes every remaining byte
 * as that text.
 */
class CsrLookupMessage(val publicKeyHash: SecureHash) : NSSocketMessageResponds<ENMServiceProtocol>(CSR_LOOKUP) {
    override fun toStream(b: ByteBuf) {
        b.writeCharSequence(publicKeyHash.hex, Charsets.UTF_8)
    }
}

class CsrLookupResponse(val requestId: String?, val privateNetworkId: String?) : NSSocketMessage<ENMServiceProtocol>(CSR_LOOKUP_RESPONSE) {
    override fun toStream(b: ByteBuf) {
        // Both ids are sent as one serialized two-element array, with nulls kept in place.
        b.writeBytes(arrayOf(requestId, privateNetworkId).serialize().bytes)
    }
}

/**
 * A type outside the enum's range throws an ArrayIndexOutOfBoundsException.
 */
fun readENMServiceMessage(type: Int, b: ByteBuf): NSSocketMessage<ENMServiceProtocol> = when (ENMServiceProtocol.values()[type]) {
    PING -> ENMPingMessage()
    PING_RESPONSE -> ENMPingResponse()
    CSR_LOOKUP -> CsrLookupMessage(SecureHash(b.readCharSequence(b.readableBytes(), Charsets.UTF_8).toString()))
    // Reads every remaining byte, deserializes the array and takes element 0 as the request id and
    // element 1 as the private network id.
    CSR_LOOKUP_RESPONSE -> ByteArray(b.readableBytes()).also { b.readBytes(it) }.deserialize<Array<*>>().let { CsrLookupResponse(it[0] as String?, it[1] as String?) }
}
