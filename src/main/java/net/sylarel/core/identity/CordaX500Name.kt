/*
 * X.500 name built from a BouncyCastle X500Name, with an optional common name and a required
 * organisation, locality and country.
 */
package net.sylarel.core.identity

import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x500.style.*
import java.io.Serializable

data class CordaX500Name(val commonName: String?, val organisation: String, val locality: String, val country: String) : Serializable {
    init {
        // The country must be exactly two uppercase letters: "GB" passes, while "gb" and "GBR"
        // throw IllegalArgumentException.
        require(country.length == 2 && country.all { it.isUpperCase() }) { "Invalid country code $country" }
    }

    /**
     * CN is printed only when present, e.g. "O=Alice, L=London, C=GB".
     */
    override fun toString() = listOfNotNull(commonName?.let { "CN=$it" }, "O=$organisation", "L=$locality", "C=$country").joinToString(", ")

    companion object {
        fun build(name: X500Name): CordaX500Name {
            // Takes the first value of the first RDN with this OID, or null if there is none.
            fun attribute(oid: ASN1ObjectIdentifier) = name.getRDNs(oid).firstOrNull()?.first?.value?.let { IETFUtils.valueToString(it) }
            // A missing O, L or C throws IllegalArgumentException naming that attribute.
            fun required(oid: ASN1ObjectIdentifier) = requireNotNull(attribute(oid)) { "${BCStyle.INSTANCE.oidToDisplayName(oid)} must be present in $name" }
            return CordaX500Name(attribute(BCStyle.CN), required(BCStyle.O), required(BCStyle.L), required(BCStyle.C))
        }

        fun parse(name: String) = build(X500Name(name))
    }
}
