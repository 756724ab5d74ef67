/*
 * Declares the storage contracts behind the signing workflow for CSRs, their workflow state and
 * private networks, plus the exception for refused requests.
 */
package com.r3.enm.nspersistence

import com.r3.corda.networkmanage.api.model.*
import com.r3.corda.networkmanage.api.workflow.*
import net.sylarel.core.crypto.SecureHash
import net.sylarel.core.identity.CordaX500Name
import org.bouncycastle.pkcs.PKCS10CertificationRequest
import java.security.cert.CertPath

/**
 * Carries the reason code for a refusal and, when known, the name that caused it.
 */
class RequestValidationException(val legalName: CordaX500Name?,
                                 message: String,
                                 val rejectionReason: CertificateSigningRequestRejectionReason) : Exception(message)

data class PrivateNetwork(val id: String, val name: String, val allowAutoEnrollment: Boolean)

interface PrivateNetworkMapGlobalStorage {
    fun getPrivateNetwork(id: String): PrivateNetwork?
}

interface CertificateSigningRequestStorage {
    fun getRequest(requestId: String): CertificateSigningRequest?

    /** @return the requests for the name, null when there are none. */
    fun getRequests(legalName: CordaX500Name): List<CertificateSigningRequest>?

    /** @return the requests for the public key, null when there are none. */
    fun getRequests(publicKeyHash: SecureHash): List<CertificateSigningRequest>?

    fun saveRequest(request: PKCS10CertificationRequest, privateNetworkId: String?): String

    fun putCertificatePath(requestId: String, certPath: CertPath, signedBy: String)
}

interface WorkflowStorage<T> {
    /**
     * Only an id is passed; the persistent store leaves out any workflow row whose CSR is missing,
     * so save the CSR first.
     */
    fun createRequest(requestId: String)

    fun getRequest(requestId: String): WorkflowRequest<T>?

    fun getRequestsByStatus(status: RequestStatus): Map<String, WorkflowRequest<T>>

    /**
     * An omitted modifiedBy or rejectionData is passed as null and overwrites any earlier value in
     * the persistent store.
     */
    fun changeRequestStatus(requestId: String, status: RequestStatus, modifiedBy: String? = null, rejectionData: String? = null)
}
