/*
 * Declares the states a request passes through, and a holder that pairs a request with its state
 * and the last change. It also declares the contracts for creating, listing and completing signing
 * requests.
 */
package com.r3.corda.networkmanage.api.workflow

import com.r3.corda.networkmanage.api.model.*
import net.sylarel.core.crypto.SecureHash
import java.security.cert.CertPath

enum class RequestStatus {
    NEW,
    APPROVED,
    REJECTED,
    DONE,
    REVOKED
}

class WorkflowRequest<out T>(val request: T,
                             requestStatus: RequestStatus,
                             val modifiedBy: String?,
                             val rejectionData: String?) {
    /**
     * The constructor argument is only copied here, so the status of a built holder cannot change.
     */
    val status: RequestStatus = requestStatus
}

interface WorkflowPlugin<T> {
    fun createRequest(requestId: String, request: T)

    fun getRequest(requestId: String): WorkflowRequest<T>?
}

interface CsrWorkflow {
    fun getWorkflowRequest(requestId: String): WorkflowRequest<CertificateSigningRequest>?

    fun createRequest(request: CertificateSigningRequestSubmission): String

    /**
     * Both maps are keyed by request id.
     */
    fun getApprovedWorkflowRequests(): Map<String, WorkflowRequest<CertificateSigningRequest>>

    fun getNewWorkflowRequests(): Map<String, WorkflowRequest<CertificateSigningRequest>>

    fun markAsDone(requestId: String, certPath: CertPath, signedBy: String)

    fun getRequest(publicKeyHash: SecureHash): CertificateSigningRequest?
}
