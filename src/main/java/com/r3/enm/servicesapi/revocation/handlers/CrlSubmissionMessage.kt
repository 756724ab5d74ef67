/*
 * Encodes and decodes the revocation CRL_SUBMIT message on a Netty ByteBuf. toStream writes the
 * issuer, the submission and then the revoked-request set, and fromStream reads the same fields in
 * the same order. Any change to the layout must be made in both methods.
 */
package com.r3.enm.servicesapi.revocation.handlers

import com.r3.enm.core.sockets.NSSocketMessageResponds
import com.r3.enm.corewrapper.sockets.excpetions.NetworkServicesSocketException
import com.r3.enm.servicesapi.revocation.RevocationProtocol
import com.r3.enm.servicesapi.revocation.payload.CertificateRevocationListSubmission

import io.netty.buffer.ByteBuf

import kotlin.text.Charsets

import net.sylarel.core.serialization.serialize
import net.sylarel.core.serialization.SerializationFactory
import net.sylarel.core.utilities.sequence

class CrlSubmissionMessage(val issuer: String,
                           val submission: CertificateRevocationListSubmission,
                           val revokedRequests: Set<String>) :
        NSSocketMessageResponds<RevocationProtocol>(
                RevocationProtocol.CRL_SUBMIT
        ) {

    override fun toStream(b: ByteBuf) {
        // The reader treats this length as a UTF-8 byte count
        b.writeInt(issuer.toByteArray(Charsets.UTF_8).size)
        b.writeCharSequence(issuer, Charsets.UTF_8)
        val submissionBytes = submission.serialize().bytes
        b.writeInt(submissionBytes.size)
        b.writeBytes(submissionBytes)
        // This set has no length prefix, so it must stay the last field: the reader treats every
        // remaining byte as its encoding.
        val revokedRequestsBytes = revokedRequests.serialize().bytes
        b.writeBytes(revokedRequestsBytes)
    }

    companion object {

        fun fromStream(b: ByteBuf): CrlSubmissionMessage {
            val issuerLen = b.readInt()
            // issuerLen counts bytes, not characters: an issuer of "né" is written with length 3.
            val issuer = b.readCharSequence(issuerLen, Charsets.UTF_8).toString()

            val submissionLen = b.readInt()
            val submission: CertificateRevocationListSubmission = try {
                // The length is checked before allocating, so a negative or oversized length fails
                // here. A length of 0 passes this check but is rejected by the empty-bytes require
                // below.
                require(submissionLen >= 0 && submissionLen <= b.readableBytes()) {
                    "Invalid submission length: $submissionLen"
                }
                val buffer = ByteArray(submissionLen)
                b.readBytes(buffer)

                with(SerializationFactory.defaultFactory) {
                    require(buffer.isNotEmpty()) { "Empty bytes" }
                    deserialize(buffer.sequence(), CertificateRevocationListSubmission::class.java, defaultContext)
                }
            } catch (e: Exception) {
                throw NetworkServicesSocketException("Error while deserializing data: ${e.message}", e)
            }

            val bs = ByteArray(b.readableBytes())
            b.readBytes(bs)
            // This step is outside the try above, so an empty remainder or a deserialization error
            // is thrown as is rather than wrapped.
            val revokedRequests: Set<String> = with(SerializationFactory.defaultFactory) {
                require(bs.isNotEmpty()) { "Empty bytes" }
                @Suppress("UNCHECKED_CAST")
                deserialize(bs.sequence(), Set::class.java, defaultContext) as Set<String>
            }

            return CrlSubmissionMessage(issuer, submission, revokedRequests)
        }
    }
}
