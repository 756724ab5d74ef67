package com.r3.enm

import com.r3.corda.networkmanage.common.utils.CERT_ROLE_ATTRIBUTE
import net.sylarel.core.internal.CertRole
import org.bouncycastle.asn1.DERUTF8String
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.CRLReason
import org.bouncycastle.cert.jcajce.*
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder
import java.math.BigInteger
import java.nio.file.*
import java.security.*
import java.security.cert.X509Certificate
import java.time.*
import java.util.Date
import java.util.concurrent.atomic.AtomicLong
import javax.security.auth.x500.X500Principal

/** Keys, certificates, key stores, CSRs and CRLs made for the tests. */
object TestCrypto {
    private val serials = AtomicLong(System.currentTimeMillis())
    private fun signer(key: PrivateKey) = JcaContentSignerBuilder("SHA256withECDSA").build(key)

    fun keyPair(): KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()

    /** Self-signed unless an issuer's certificate and key are given. */
    fun certificate(name: String, keyPair: KeyPair, issuer: Pair<X509Certificate, PrivateKey>? = null,
                    notAfter: Instant = Instant.now().plus(Duration.ofDays(1))): X509Certificate =
            JcaX509CertificateConverter().getCertificate(JcaX509v3CertificateBuilder(issuer?.first?.subjectX500Principal ?: X500Principal(name),
                    BigInteger.valueOf(serials.incrementAndGet()), Date.from(Instant.now().minus(Duration.ofDays(2))), Date.from(notAfter),
                    X500Principal(name), keyPair.public).build(signer(issuer?.second ?: keyPair.private)))

    fun keyStore(file: Path, alias: String, keyPair: KeyPair, certificate: X509Certificate, password: String = "password"): Path {
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        store.setKeyEntry(alias, keyPair.private, password.toCharArray(), arrayOf(certificate))
        Files.newOutputStream(file).use { store.store(it, password.toCharArray()) }
        return file
    }

    fun csr(name: String, keyPair: KeyPair, role: CertRole? = null) = JcaPKCS10CertificationRequestBuilder(X500Name(name), keyPair.public).apply {
        role?.let { addAttribute(CERT_ROLE_ATTRIBUTE, DERUTF8String(it.name)) }
    }.build(signer(keyPair.private))

    fun crl(issuer: X509Certificate, issuerKey: PrivateKey, vararg revoked: X509Certificate) =
            JcaX509CRLConverter().getCRL(JcaX509v2CRLBuilder(issuer.subjectX500Principal, Date()).apply {
                revoked.forEach { addCRLEntry(it.serialNumber, Date(), CRLReason.keyCompromise) }
            }.build(signer(issuerKey)))
}
