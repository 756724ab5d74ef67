/*
 * Handles certificate signing request submissions and reads back their workflow state, merging CSR
 * storage with either the workflow plugin or the workflow database. A submission passes in order
 * through the private-network enrolment check, the legal-name duplicate check, the public-key
 * duplicate check and the certificate role check. Only then are the CSR and its workflow entry
 * stored. Either duplicate check can end the submission early by returning the ID of an equivalent
 * existing request. getWorkflowRequest is the shared lookup that every duplicate check and
 * getRequest use.
 */
package com.r3.enm.services.identitymanager.workflow

import com.r3.corda.networkmanage.api.model.CertificateSigningRequest
import com.r3.corda.networkmanage.api.model.CertificateSigningRequestRejectionReason
import com.r3.corda.networkmanage.api.model.CertificateSigningRequestSubmission
import com.r3.corda.networkmanage.api.workflow.CsrWorkflow
import com.r3.corda.networkmanage.api.workflow.RequestStatus
import com.r3.corda.networkmanage.api.workflow.WorkflowPlugin
import com.r3.corda.networkmanage.api.workflow.WorkflowRequest
import com.r3.corda.networkmanage.common.utils.getCertRole
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nspersistence.CertificateSigningRequestStorage
import com.r3.enm.nspersistence.PrivateNetworkMapGlobalStorage
import com.r3.enm.nspersistence.RequestValidationException
import com.r3.enm.nspersistence.WorkflowStorage

import java.security.cert.CertPath

import net.sylarel.core.crypto.Crypto
import net.sylarel.core.crypto.SecureHash
import net.sylarel.core.identity.CordaX500Name
import net.sylarel.core.internal.CertRole
import net.sylarel.core.internal.hash

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.pkcs.PKCS10CertificationRequest

/**
 * Workflow processor for CSRs whose reads prefer the plugin's view of a request and fall back to
 * workflowStorage when the plugin has none.
 */
class InternalCsrWorkflow(
        private val workflowStorage: WorkflowStorage<CertificateSigningRequest>,
        private val pnmStorage: PrivateNetworkMapGlobalStorage,
        private val csrStorage: CertificateSigningRequestStorage,
        private val plugin: WorkflowPlugin<CertificateSigningRequest>,
        ctx_: LoggingContext
) : WorkflowProcessor<CertificateSigningRequest>(workflowStorage, plugin, ctx_), CsrWorkflow, ENMLoggable {

    //This context is appended with the child class tag
    override val ctx = ctx_.subContext("InternalCsrWorkflow")

    companion object {
        // Certificate roles that may be requested through this workflow.
        private val allowedCertRoles = setOf(CertRole.NODE_CA, CertRole.SERVICE_IDENTITY)
    }

    override fun getWorkflowRequest(requestId: String): WorkflowRequest<CertificateSigningRequest>? {
        devLogger.info("getWorkflowRequest: $requestId")
        // Any IllegalStateException raised here, including the two built below for inconsistent
        // stores, is logged and turned into a null result, so callers cannot tell "missing" from
        // "inconsistent".
        return try {
            val pluginRequest = plugin.getRequest(requestId)
            // A plugin entry supplies status and rejection data, but the CSR itself must still
            // come from csrStorage.
            if (pluginRequest != null) {
                val request = csrStorage.getRequest(requestId) ?: throw IllegalStateException("Request with ID=$requestId does not exist in the CSR database, however it exists in the workflow plugin")
                WorkflowRequest(
                        request = request,
                        requestStatus = pluginRequest.status,
                        modifiedBy = if (pluginRequest.status == RequestStatus.DONE) {
                            request.signedBy ?: throw IllegalStateException("The request is DONE but the signer is not defined.")
                        } else {
                            pluginRequest.modifiedBy ?: "Unknown"
                        },
                        rejectionData = pluginRequest.rejectionData)
            } else {
                workflowStorage.getRequest(requestId)
            }
        } catch (ise: IllegalStateException) {
            opsLogger.error(ise.message)
            null
        }
    }

    /**
     * Creates a new [CertificateSigningRequest], or returns the ID of an existing matching request.
     *
     * @throws RequestValidationException if the request is invalid.
     */
    override fun createRequest(request: CertificateSigningRequestSubmission): String {
        // Steps run in a fixed order. An identical resubmission is answered by a duplicate check
        // with its earlier ID before the role check, so it never reaches storage twice.
        devLogger.debug { createRequestLogMessage(request) }

        // Only submissions naming a private network are checked here; a null privateNetworkId
        // skips straight to the duplicate checks.
        request.privateNetworkId?.let { privateNetworkIdentifier ->
            val privateNetwork = pnmStorage.getPrivateNetwork(privateNetworkIdentifier) ?: run {
                devLogger.error("InternalCsrWorkflow: PNM ${request.privateNetworkId} does not exist")
                throw PrivateNetworkDoesNotExist(privateNetworkIdentifier)
            }
            // Reject new requests to join a private network that does not allow auto enrollment.
            if (!privateNetwork.allowAutoEnrollment) {
                throw PrivateNetworkAutoEnrollmentNotAllowed(privateNetworkIdentifier)
            }
        }

        //validate CSR subject duplication against workflow database
        val (legalName, previousRequestId) = validateSubmissionAgainstLegalNameDuplication(request)
        if (previousRequestId != null) {
            return previousRequestId
        }

        //validate pubKey duplication
        validateSubmissionAgainstPublicKeyDuplication(request)?.let {
            return it
        }

        // validate the requested certificate role
        validateSubmissionAgainstCertRole(legalName, request.pkcS10CertificationRequest)

        //checks passed, save csr and create request in workflow db
        return csrStorage.saveRequest(request.pkcS10CertificationRequest, request.privateNetworkId).also {
            workflowStorage.createRequest(it)
        }
    }

    override fun getApprovedWorkflowRequests() = workflowStorage.getRequestsByStatus(RequestStatus.APPROVED)

    override fun getNewWorkflowRequests() = workflowStorage.getRequestsByStatus(RequestStatus.NEW)

    /**
     * The certificate path and signer are written before the status moves to DONE, so a DONE
     * request read through getWorkflowRequest finds a signer and does not fail the "signer is not
     * defined" check.
     */
    override fun markAsDone(requestId: String, certPath: CertPath, signedBy: String) {
        csrStorage.putCertificatePath(requestId, certPath, signedBy)
        workflowStorage.changeRequestStatus(requestId, RequestStatus.DONE)
    }

    /**
     * Looks up by the hash of a stored public key; a null list from csrStorage or an empty one
     * gives null, as does a list where every entry is rejected or fails certNotRevoked.
     */
    override fun getRequest(publicKeyHash: SecureHash): CertificateSigningRequest? {
        return csrStorage.getRequests(publicKeyHash)
                ?.firstOrNull {
                    // A CSR with no workflow entry is an inconsistent store and fails the lookup
                    // rather than being skipped; null when no stored request passes the filter.
                    val workflowRequest = getWorkflowRequest(it.requestId) ?: throw IllegalStateException("CSR `request ID`=${it.requestId} does exist in the DB. However, it is not registered with the workflow framework.")
                    workflowRequest.status != RequestStatus.REJECTED && workflowRequest.certNotRevoked()
                }
    }

    private fun validateSubmissionAgainstLegalNameDuplication(submission: CertificateSigningRequestSubmission): Pair<CordaX500Name, String?> {
        // Parsing the subject also validates it, so a malformed name fails before any storage
        // lookup.
        val legalName = parseAndValidateLegalName(submission.pkcS10CertificationRequest)
        return Pair(legalName, getExistingRequestId(legalName, submission))
    }

    /**
     * Returns null when csrStorage has no requests for the name. Example: two live requests share
     * the name. If the first matches subject and attributes and is not DONE, it is kept; the
     * second then throws DUPLICATE_X500_NAME. A live DONE match on its own also throws, so a
     * signed name cannot be requested again.
     */
    private fun getExistingRequestId(legalName: CordaX500Name, submission: CertificateSigningRequestSubmission): String? {
        return csrStorage.getRequests(legalName)?.let {
            var existingRequestId: String? = null
            // Rejected requests are dropped up front, and ones failing certNotRevoked are skipped
            // without error, so a name whose certificate fails that check can be reused.
            getNonRejectedWorkflowRequests(it).forEach { workflowRequest ->
                if (workflowRequest.status != RequestStatus.REJECTED && workflowRequest.certNotRevoked()) {
                    // A legal-name match is reused only once, and only if it is not a DONE request
                    // and has identical subject and attributes; any other live match is rejected
                    // as a duplicate name.
                    if (existingRequestId == null && workflowRequest.subjectAndAttributesMatch(submission.pkcS10CertificationRequest) && workflowRequest.status != RequestStatus.DONE) {
                        existingRequestId = workflowRequest.request.requestId
                    } else {
                        throw RequestValidationException(
                                legalName,
                                "Duplicate legal name",
                                CertificateSigningRequestRejectionReason.DUPLICATE_X500_NAME)
                    }
                }
            }
            existingRequestId
        }
    }

    /*
     * Validates the CSR against the workflow storage for other CSRs which contain the same public key.
     * Returns the ID of an existing non-revoked request with the same subject and attributes
     * Rejects any other non-rejected request with the same public key
     * */
    private fun validateSubmissionAgainstPublicKeyDuplication(submission: CertificateSigningRequestSubmission): String? {
        devLogger.debug("validating submission against pub key duplication")

        //do public key checks here since we have subjectPublicKeyInfo
        val subjectPublicKeyInfo: SubjectPublicKeyInfo = submission.pkcS10CertificationRequest.subjectPublicKeyInfo
        // The key is converted from the CSR's SubjectPublicKeyInfo and checked before its hash is
        // used, so an unsupported algorithm or size fails with IllegalArgumentException rather
        // than a RequestValidationException.
        val publicKey = Crypto.toSupportedPublicKey(subjectPublicKeyInfo)
        if (!Crypto.validatePublicKey(publicKey)) {
            throw IllegalArgumentException("Invalid Public Key, please see 'https://docs.sylarel.net/permissioning.html#keypair-and-certificate-formats'\n" +
                    "for acceptable key algorithm and key size")
        }
        return getExistingRequestId(publicKey.hash, submission)
    }

    /**
     * Unlike the legal-name check, a DONE request can be reused here, and a non-rejected request
     * that fails certNotRevoked is not skipped but raises DUPLICATE_PUBLIC_KEY. Example: a key
     * already used once by an identical, unrevoked request yields that request's ID. A second use,
     * or a use with a different subject, throws.
     */
    private fun getExistingRequestId(pubKeyHash: SecureHash, submission: CertificateSigningRequestSubmission): String? {
        var existingRequestId: String? = null
        val listOfRequests = csrStorage.getRequests(pubKeyHash)
        if (listOfRequests != null) {
            listOfRequests.forEach {
                // Every stored CSR for this key must be known to the workflow; an inconsistent
                // store aborts the submission rather than letting the key through.
                val workflowRequest = getWorkflowRequest(it.requestId) ?: run {
                    devLogger.debug("Workflow request missing")
                    throw IllegalStateException("CSR `request ID`=${it.requestId} does exist in the DB. However, it is not registered with the workflow framework.")
                }
                // Only the first qualifying request can be reused; every later non-rejected one
                // falls to the else branch and throws.
                if (workflowRequest.status != RequestStatus.REJECTED) {
                    // do strict same request validation
                    if (existingRequestId == null && workflowRequest.certNotRevoked() && workflowRequest.subjectAndAttributesMatch(submission.pkcS10CertificationRequest)) {
                        //track the old requestId
                        existingRequestId = it.requestId
                    } else {
                        throw RequestValidationException(
                                it.legalName,
                                "Duplicate public key",
                                CertificateSigningRequestRejectionReason.DUPLICATE_PUBLIC_KEY)
                    }
                }
            }
        }
        devLogger.debug("validateSubmissionAgainstPublicKeyDuplication - returning null")
        return existingRequestId
    }

    /**
     * Returns the requests which are not rejected, with the related [CertificateSigningRequest].
     */
    private fun getNonRejectedWorkflowRequests(csrList: List<CertificateSigningRequest>): List<WorkflowRequest<CertificateSigningRequest>> {
        // Every CSR is resolved before filtering, so one CSR without a workflow entry throws even
        // if it would have been filtered out as rejected.
        return csrList.map { csr ->
            getWorkflowRequest(csr.requestId) ?: run {
                devLogger.debug("Workflow request missing")
                throw IllegalStateException("CSR `request ID`=${csr.requestId} does exist in the DB. However, it is not registered with the workflow framework.")
            }
        }.filter { workflowRequest ->
            workflowRequest.status != RequestStatus.REJECTED
        }
    }

    private fun validateSubmissionAgainstCertRole(legalName: CordaX500Name, pkcS10CertificationRequest: PKCS10CertificationRequest) {
        // Only NODE_CA and SERVICE_IDENTITY pass. Any other role read from the CSR is rejected
        // with CERTIFICATE_ROLE_NOT_ALLOWED, tagged with the already parsed legal name.
        getCertRole(pkcS10CertificationRequest).let { certRole ->
            if (!allowedCertRoles.contains(certRole)) {
                throw RequestValidationException(
                        legalName,
                        "Requested certificate role $certRole is not allowed.",
                        CertificateSigningRequestRejectionReason.CERTIFICATE_ROLE_NOT_ALLOWED
                )
            }
        }
    }

    /**
     * Two requests count as the same only if the subjects are equal and the attribute arrays hold
     * equal elements in the same order. asList makes the comparison element by element instead of
     * comparing array identity.
     */
    private fun WorkflowRequest<CertificateSigningRequest>.subjectAndAttributesMatch(request: PKCS10CertificationRequest): Boolean {
        return this.request.pkcS10CertificationRequest.subject == request.subject &&
                this.request.pkcS10CertificationRequest.attributes.asList() == request.attributes.asList()
    }
}
