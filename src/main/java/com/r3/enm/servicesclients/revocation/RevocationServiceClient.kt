/*
 * A client for the revocation service over the NSNettyClient socket layer. Each public method
 * wraps its arguments in a revocation request message and sends it with writeAndRead. It then
 * casts the returned promise to the response type that request expects. pingServer lets this
 * client act as an ENMServiceClient, which is how NetworkMapClientHealthChecker uses it.
 */
package com.r3.enm.servicesclients.revocation

import com.r3.enm.core.sockets.SocketConfig
import com.r3.enm.core.sockets.client.NSNettyClient
import com.r3.enm.core.sockets.client.NSSocketMessagePromise
import com.r3.enm.corewrapper.sockets.logging.NSNettyLogWrapper
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.servicesapi.revocation.handlers.ApprovedCertificateRevocationRequestsResponseMessage
import com.r3.enm.servicesapi.revocation.handlers.ApprovedCertificateRevocationRequestsRetrievalMessage
import com.r3.enm.servicesapi.revocation.handlers.CrlRetrievalMessage
import com.r3.enm.servicesapi.revocation.handlers.CrlRetrievalResponseMessage
import com.r3.enm.servicesapi.revocation.handlers.CrlSubmissionMessage
import com.r3.enm.servicesapi.revocation.handlers.CrlSubmissionResponse
import com.r3.enm.servicesapi.revocation.handlers.RevocationPingMessage
import com.r3.enm.servicesapi.revocation.handlers.RevocationPingResponse
import com.r3.enm.servicesapi.revocation.payload.CertificateRevocationListSubmission
import com.r3.enm.servicesclients.ping.ENMServiceClient

import java.security.cert.X509CRL
import java.time.Instant

import net.sylarel.core.internal.uncheckedCast

/**
 * The revocation dispatcher, the client lambda and a log wrapper tagged "Revocation Client" are
 * fixed here. Callers choose only the host, the port and the socket config.
 */
class RevocationServiceClient(
        remoteHost: String,
        remotePort: Int,
        config: SocketConfig,
        override val ctx: LoggingContext
) : NSNettyClient(
        remoteHost,
        remotePort,
        RevocationProtocolClientDispatcher(ctx),
        RevocationServiceClientLambda,
        NSNettyLogWrapper(ctx, "Revocation Client"),
        config
), ENMServiceClient<RevocationPingResponse>, ENMLoggable {

    fun crlRetrieval(issuer: String): NSSocketMessagePromise<CrlRetrievalResponseMessage> {
        // The cast to the response type is not checked against the actual reply here, so a
        // mismatch would only show up where the result is used. The same pattern is used by every
        // method below.
        return uncheckedCast(writeAndRead(CrlRetrievalMessage(issuer)))
    }

    fun approvedCertificateRevocationRequests(): NSSocketMessagePromise<ApprovedCertificateRevocationRequestsResponseMessage> {
        return uncheckedCast(writeAndRead(ApprovedCertificateRevocationRequestsRetrievalMessage()))
    }

    /**
     * crl, signedBy and revokedAt are bundled into a CertificateRevocationListSubmission. issuer
     * and revokedRequests travel as separate fields of CrlSubmissionMessage, with revokedRequests
     * encoded last.
     */
    fun saveCertificateRevocationList(
            crl: X509CRL,
            issuer: String,
            signedBy: String,
            revokedAt: Instant,
            revokedRequests: Set<String>): NSSocketMessagePromise<CrlSubmissionResponse> {
        return uncheckedCast(
                writeAndRead(
                        CrlSubmissionMessage(
                                issuer,
                                CertificateRevocationListSubmission(crl, signedBy, revokedAt), revokedRequests)
                )
        )
    }

    /**
     * Satisfies ENMServiceClient, so health checks can probe the revocation service with a
     * RevocationPingMessage.
     */
    override fun pingServer(): NSSocketMessagePromise<RevocationPingResponse> {
        return uncheckedCast(
                writeAndRead(
                        RevocationPingMessage()
                )
        )
    }
}
