/*
 * CRL submission with signer name and revocation time, meant to be written through
 * SerializationFactory.
 */
package com.r3.enm.servicesapi.revocation.payload

import java.io.Serializable
import java.security.cert.X509CRL
import java.time.Instant

data class CertificateRevocationListSubmission(val crl: X509CRL, val signedBy: String, val revokedAt: Instant) : Serializable
