/*
 * Creates throwaway 256-bit EC keys and, signed with SHA256withECDSA, X.509 certificates, PKCS#12
 * key stores, signing requests and CRLs for tests, plus port and HTTP helpers. A certificate signs
 * itself unless given an issuer's certificate and private key, so a chain is built by passing each
 * result on as the next issuer.
 */
package com.r3.enm

import com.r3.corda.networkmanage.common.utils.CERT_ROLE_ATTRIBUTE
import net.sylarel.core.internal.CertRole
import org.bouncycastle.asn1.DERUTF8String
import org.bouncycastle.asn1.x509.CRLReason
import org.bouncycastle.cert.jcajce.*
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder
import java.net.URI
import java.net.http.*
import java.nio.file.*
import java.security.*
import java.security.cert.X509Certificate
import java.time.Instant
import java.util.Date
import javax.security.auth.x500.X500Principal

object TestCrypto {
    /**
     * The first certificate gets the current time in milliseconds plus one as its serial, and each
     * later one gets the next value.
     */
    private var serial = System.currentTimeMillis()
    private fun signer(key: PrivateKey) = JcaContentSignerBuilder("SHA256withECDSA").build(key)

    fun keyPair(): KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()

    /**
     * With no issuer, the issuer name equals the subject name and the certificate signs itself. It
     * is valid from the epoch to notAfter, which defaults to one day from now.
     */
    fun certificate(name: String, keys: KeyPair, issuer: Pair<X509Certificate, PrivateKey>? = null, notAfter: Instant = Instant.now().plusSeconds(86400)): X509Certificate =
            JcaX509CertificateConverter().getCertificate(JcaX509v3CertificateBuilder(issuer?.first?.subjectX500Principal ?: X500Principal(name), (++serial).toBigInteger(),
                    Date(0), Date.from(notAfter), X500Principal(name), keys.public).build(signer(issuer?.second ?: keys.private)))

    /**
     * Holds a single key entry under alias, with the store and the key protected by the same fixed
     * password, and returns the path it was given.
     */
    fun keyStore(file: Path, alias: String, keys: KeyPair, certificate: X509Certificate): Path = file.also {
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null); setKeyEntry(alias, keys.private, "password".toCharArray(), arrayOf(certificate)) }
        Files.newOutputStream(file).use { store.store(it, "password".toCharArray()) }
    }

    fun csr(name: String, keys: KeyPair, role: CertRole? = null) = JcaPKCS10CertificationRequestBuilder(X500Principal(name), keys.public)
            .apply { role?.let { addAttribute(CERT_ROLE_ATTRIBUTE, DERUTF8String(it.name)) } }.build(signer(keys.private))

    /**
     * Lists only the revoked certificate's serial, with reason keyCompromise and dated now, and
     * sets no next-update time.
     */
    fun crl(issuer: X509Certificate, key: PrivateKey, revoked: X509Certificate) = JcaX509CRLConverter().getCRL(JcaX509v2CRLBuilder(issuer.subjectX500Principal, Date())
            .addCRLEntry(revoked.serialNumber, Date(), CRLReason.keyCompromise).build(signer(key)))
}

fun freePort() = java.net.ServerSocket(0).use { it.localPort }

/**
 * A body turns the request into a POST; without one it stays the builder's default GET.
 */
fun httpCall(url: String, body: ByteArray? = null): HttpResponse<ByteArray> = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI(url))
        .apply { body?.let { POST(HttpRequest.BodyPublishers.ofByteArray(it)) } }.build(), HttpResponse.BodyHandlers.ofByteArray())
