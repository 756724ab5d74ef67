/*
 * Shared pieces of the CSR workflow: a processor that keeps stored requests in step with an
 * external plug-in, errors for private network checks, and small helpers for names, log text and
 * status. processRequests only looks at requests still marked NEW in storage. A request therefore
 * drops out of processing once the plug-in's decision has been copied in.
 */
package com.r3.enm.services.identitymanager.workflow

import com.r3.corda.networkmanage.api.model.*
import com.r3.corda.networkmanage.api.workflow.*
import com.r3.enm.logging.*
import com.r3.enm.nspersistence.WorkflowStorage
import net.sylarel.core.identity.CordaX500Name
import org.bouncycastle.pkcs.PKCS10CertificationRequest
import org.slf4j.Logger

/** Hands new requests to the plug-in and brings its decisions into the storage. */
abstract class WorkflowProcessor<T>(private val workflowStorage: WorkflowStorage<T>,
                                    private val plugin: WorkflowPlugin<T>,
                                    ctx_: LoggingContext) : ENMLoggable {
    override val ctx = ctx_.subContext("WorkflowProcessor")

    fun processRequests() {
        // For each NEW request: if the plug-in does not know it, the request is handed over; if
        // the plug-in has a decision other than NEW, it is copied into storage with who made it
        // and any rejection data; if the decision is still NEW, it waits for a later call.
        // Repeated calls do not hand a request to the plug-in twice while it still holds it.
        workflowStorage.getRequestsByStatus(RequestStatus.NEW).forEach { (requestId, request) ->
            val decision = plugin.getRequest(requestId)
            if (decision == null) {
                plugin.createRequest(requestId, request.request)
            } else if (decision.status != RequestStatus.NEW) {
                workflowStorage.changeRequestStatus(requestId, decision.status, decision.modifiedBy, decision.rejectionData)
            }
        }
    }
}

class PrivateNetworkDoesNotExist(id: String) : Exception("Private network $id does not exist")

class PrivateNetworkAutoEnrollmentNotAllowed(id: String) : Exception("Private network $id does not allow auto enrollment")

/**
 * Only builds the X.500 name from the request subject; any checks are those the name builder
 * itself makes.
 */
fun parseAndValidateLegalName(request: PKCS10CertificationRequest): CordaX500Name = CordaX500Name.build(request.subject)

fun createRequestLogMessage(request: CertificateSigningRequestSubmission) =
        "Certificate signing request for ${request.pkcS10CertificationRequest.subject}" +
                (request.privateNetworkId?.let { " in private network $it" } ?: "")

/**
 * True for every status except REVOKED.
 */
fun WorkflowRequest<CertificateSigningRequest>.certNotRevoked() = status != RequestStatus.REVOKED

/**
 * Inline, so the message lambda is run only when debug logging is enabled.
 */
inline fun Logger.debug(message: () -> String) {
    if (isDebugEnabled) debug(message())
}
