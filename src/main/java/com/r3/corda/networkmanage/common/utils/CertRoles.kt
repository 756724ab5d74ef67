/*
 * Reads the certificate role a CSR asks for from a custom attribute.
 */
package com.r3.corda.networkmanage.common.utils

import net.sylarel.core.internal.CertRole
import org.bouncycastle.asn1.*
import org.bouncycastle.pkcs.PKCS10CertificationRequest

val CERT_ROLE_ATTRIBUTE = ASN1ObjectIdentifier("1.3.6.1.4.1.99999.1.1")

/**
 * With no such attribute the role defaults to NODE_CA; a value that names no CertRole makes
 * valueOf throw.
 */
fun getCertRole(csr: PKCS10CertificationRequest): CertRole = csr.getAttributes(CERT_ROLE_ATTRIBUTE).firstOrNull()
        ?.let { CertRole.valueOf((it.attrValues.getObjectAt(0) as ASN1String).string) }
        ?: CertRole.NODE_CA
