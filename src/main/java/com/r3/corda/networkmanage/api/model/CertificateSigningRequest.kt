/*
 * Models a certificate signing request as it is stored: its id, subject name, key hash, optional
 * private network, signer and issued chain. It also holds the payload a caller submits and the
 * reasons a request can be refused.
 */
package com.r3.corda.networkmanage.api.model

import net.sylarel.core.crypto.SecureHash
import net.sylarel.core.identity.CordaX500Name
import org.bouncycastle.pkcs.PKCS10CertificationRequest
import java.security.cert.CertPath

data class CertificateSigningRequest(val requestId: String,
                                     val legalName: CordaX500Name,
                                     val publicKeyHash: SecureHash,
                                     val pkcS10CertificationRequest: PKCS10CertificationRequest,
                                     val privateNetworkId: String?,
                                     val signedBy: String?,
                                     val certPath: CertPath?)

/**
 * Only the PKCS#10 request and an optional private network are submitted; the storage derives the
 * id, name and key hash.
 */
data class CertificateSigningRequestSubmission(val pkcS10CertificationRequest: PKCS10CertificationRequest,
                                               val privateNetworkId: String? = null)

enum class CertificateSigningRequestRejectionReason {
    DUPLICATE_X500_NAME,
    DUPLICATE_PUBLIC_KEY,
    CERTIFICATE_ROLE_NOT_ALLOWED
}
