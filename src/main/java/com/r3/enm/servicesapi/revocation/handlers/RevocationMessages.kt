/*
 * Writes and reads the bodies of revocation socket messages. The request classes here extend
 * NSSocketMessageResponds and the replies extend NSSocketMessage. toStream writes a body and
 * readRevocationMessage rebuilds the message from its type number. The bodies defined here have no
 * length prefix: the reader takes the whole remaining buffer as one field, so each body holds at
 * most one value.
 */
package com.r3.enm.servicesapi.revocation.handlers

import com.r3.enm.core.sockets.*
import com.r3.enm.servicesapi.revocation.RevocationProtocol
import com.r3.enm.servicesapi.revocation.RevocationProtocol.*
import io.netty.buffer.ByteBuf
import net.sylarel.core.serialization.*
import java.security.cert.X509CRL

class RevocationPingMessage : NSSocketMessageResponds<RevocationProtocol>(PING)

class RevocationPingResponse : NSSocketMessage<RevocationProtocol>(PING_RESPONSE)

class CrlRetrievalMessage(val issuer: String) : NSSocketMessageResponds<RevocationProtocol>(CRL_RETRIEVAL) {
    override fun toStream(b: ByteBuf) {
        // The issuer is written as bare UTF-8 and read back as the rest of the buffer, so it must
        // be the body's only content.
        b.writeCharSequence(issuer, Charsets.UTF_8)
    }
}

class CrlRetrievalResponseMessage(val crl: X509CRL?) : NSSocketMessage<RevocationProtocol>(CRL_RETRIEVAL_RESPONSE) {
    override fun toStream(b: ByteBuf) {
        // A null CRL writes an empty body, and the reader turns an empty body back into null.
        crl?.let { b.writeBytes(it.serialize().bytes) }
    }
}

class ApprovedCertificateRevocationRequestsRetrievalMessage : NSSocketMessageResponds<RevocationProtocol>(APPROVED_REQUESTS_RETRIEVAL)

class ApprovedCertificateRevocationRequestsResponseMessage(val requestIds: Set<String>) : NSSocketMessage<RevocationProtocol>(APPROVED_REQUESTS_RESPONSE) {
    override fun toStream(b: ByteBuf) {
        // Copying into a HashSet means the serialized object is always a HashSet, whatever Set the
        // caller passed.
        b.writeBytes(HashSet(requestIds).serialize().bytes)
    }
}

class CrlSubmissionResponse : NSSocketMessage<RevocationProtocol>(CRL_SUBMIT_RESPONSE)

/**
 * Copies every readable byte and moves the reader index past them.
 */
private fun ByteBuf.remaining() = ByteArray(readableBytes()).also { readBytes(it) }

/**
 * The type is an ordinal into RevocationProtocol.values(), so a number outside 0..7 throws
 * ArrayIndexOutOfBoundsException.
 */
fun readRevocationMessage(type: Int, b: ByteBuf): NSSocketMessage<RevocationProtocol> = when (RevocationProtocol.values()[type]) {
    PING -> RevocationPingMessage()
    PING_RESPONSE -> RevocationPingResponse()
    CRL_RETRIEVAL -> CrlRetrievalMessage(b.remaining().toString(Charsets.UTF_8))
    CRL_RETRIEVAL_RESPONSE -> CrlRetrievalResponseMessage(b.remaining().takeIf { it.isNotEmpty() }?.deserialize())
    APPROVED_REQUESTS_RETRIEVAL -> ApprovedCertificateRevocationRequestsRetrievalMessage()
    // Each element is cast to String, so a set holding anything else fails with
    // ClassCastException.
    APPROVED_REQUESTS_RESPONSE -> ApprovedCertificateRevocationRequestsResponseMessage(b.remaining().deserialize<Set<*>>().map { it as String }.toSet())
    CRL_SUBMIT -> CrlSubmissionMessage.fromStream(b)
    CRL_SUBMIT_RESPONSE -> CrlSubmissionResponse()
}
