/*
 * Network map data plus a signing wrapper. signWith serializes a value with the default factory
 * and signs those bytes. SignedData keeps the bytes, the signature and the certificate. verified
 * checks the signature against that certificate's key before deserializing, so a reader gets the
 * value only from bytes whose signature verified.
 */
package net.sylarel.core.node

import net.sylarel.core.crypto.SecureHash
import net.sylarel.core.identity.CordaX500Name
import net.sylarel.core.serialization.*
import net.sylarel.core.utilities.*
import org.bouncycastle.asn1.x500.X500Name
import java.io.Serializable
import java.security.*
import java.security.cert.X509Certificate
import java.time.Instant

data class NetworkParameters(val minimumPlatformVersion: Int, val epoch: Int, val modifiedTime: Instant) : Serializable

data class NodeInfo(val addresses: List<NetworkHostAndPort>,
                    val legalIdentityCertificate: X509Certificate,
                    val platformVersion: Int,
                    val serial: Long) : Serializable {
    /**
     * Parsed from the certificate subject on every read, and throws if O, L or C is absent.
     */
    val legalName: CordaX500Name get() = CordaX500Name.build(X500Name(legalIdentityCertificate.subjectX500Principal.name))
}

data class NetworkMap(val nodeInfoHashes: List<SecureHash>, val networkParameterHash: SecureHash) : Serializable

/**
 * Any key algorithm other than EC gets SHA256withRSA.
 */
private fun algorithm(keyAlgorithm: String) = if (keyAlgorithm == "EC") "SHA256withECDSA" else "SHA256withRSA"

class SignedData<T : Any>(val raw: ByteArray, val signature: ByteArray, val certificate: X509Certificate) : Serializable {
    /**
     * Hashes only the serialized value, not the signature.
     */
    val hash: SecureHash get() = SecureHash.sha256(raw)

    fun verified(type: Class<T>): T {
        val verifier = Signature.getInstance(algorithm(certificate.publicKey.algorithm)).apply {
            initVerify(certificate.publicKey)
            update(raw)
        }
        // Throws SignatureException before any deserialization; clazz.cast then rejects a value of
        // another class.
        if (!verifier.verify(signature)) throw SignatureException("Invalid signature by ${certificate.subjectX500Principal}")
        return with(SerializationFactory.defaultFactory) { deserialize(raw.sequence(), type, defaultContext) }
    }
}

fun <T : Any> T.signWith(key: PrivateKey, certificate: X509Certificate): SignedData<T> {
    val raw = serialize().bytes
    val signature = Signature.getInstance(algorithm(key.algorithm)).apply {
        initSign(key)
        update(raw)
    }.sign()
    return SignedData(raw, signature, certificate)
}
