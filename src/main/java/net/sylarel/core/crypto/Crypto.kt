/*
 * Public key checks, and SHA-256 hashes held as uppercase hex.
 */
package net.sylarel.core.crypto

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter
import java.io.Serializable
import java.security.*
import java.security.interfaces.*

object Crypto {
    // Converts the key with BouncyCastle's JCA converter, then throws IllegalArgumentException
    // unless it is RSA or EC.
    fun toSupportedPublicKey(key: SubjectPublicKeyInfo): PublicKey = JcaPEMKeyConverter().getPublicKey(key).also {
        require(it.algorithm == "RSA" || it.algorithm == "EC") { "Unsupported key algorithm ${it.algorithm}" }
    }

    // RSA needs a modulus of at least 2048 bits and EC a 256-bit group order, so a P-256 key
    // passes. Any other key type gives false.
    fun validatePublicKey(key: PublicKey): Boolean = when (key) {
        is RSAPublicKey -> key.modulus.bitLength() >= 2048
        is ECPublicKey -> key.params.order.bitLength() == 256
        else -> false
    }
}

data class SecureHash(val hex: String) : Serializable {
    override fun toString() = hex

    companion object {
        /**
         * Two uppercase hex digits per byte, 64 characters in all.
         */
        fun sha256(bytes: ByteArray) = SecureHash(MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02X".format(it) })

        /**
         * Uppercasing makes a parsed hash equal the sha256 output for the same digest, since
         * equality compares the hex string.
         */
        fun parse(hex: String) = SecureHash(hex.uppercase())
    }
}
