/*
 * Tests the revocation socket messages. It covers a TLS round trip against RevocationServiceStub,
 * the decoding of malformed CRL submissions, and the signer health check that pings remote
 * services by alias.
 */
package com.r3.enm

import com.r3.corda.networkmanage.shared.healthcheck.SignerClientHealthChecker
import com.r3.enm.core.sockets.*
import com.r3.enm.corewrapper.sockets.excpetions.NetworkServicesSocketException
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.runtime.RuntimeRemoteENMServiceConfig
import com.r3.enm.nsconfig.runtime.signingservice.*
import com.r3.enm.nsconfig.user.signingservice.SigningType.*
import com.r3.enm.servicesapi.revocation.handlers.CrlSubmissionMessage
import com.r3.enm.servicesclients.revocation.RevocationServiceClient
import io.netty.buffer.Unpooled
import org.junit.jupiter.api.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.io.TempDir
import stubs.RevocationServiceStub
import java.nio.file.Path
import java.time.Instant
import java.util.concurrent.TimeUnit.SECONDS

class SocketServicesTest {
    private val ca = TestCrypto.keyPair()
    private val caCertificate = TestCrypto.certificate("CN=CA", ca)
    private val node = TestCrypto.certificate("O=Node, L=London, C=GB", TestCrypto.keyPair(), caCertificate to ca.private)
    /**
     * A CRL from the CA that lists the node certificate as revoked.
     */
    private val crl = TestCrypto.crl(caCertificate, ca.private, node)

    @Test
    fun `the revocation client submits a CRL and reads it back over TLS`(@TempDir dir: Path) {
        val keys = TestCrypto.keyPair()
        // One self-signed store serves as both key store and trust store, so each side trusts the
        // other's certificate.
        val store = SslKeyStoreConfig(TestCrypto.keyStore(dir.resolve("tls"), "tls", keys, TestCrypto.certificate("CN=TLS", keys)), "password")
        val (config, port) = SocketConfig(keyStore = store, trustStore = store.asTrustStore()) to freePort()
        // The stub starts with approved requests r1 and r2.
        RevocationServiceStub(port, setOf("r1", "r2"), config).apply { start() }.use {
            val client = RevocationServiceClient("localhost", port, config, LoggingContext())
            client.connect()
            client.pingServer().get(9, SECONDS)
            // Submitting with r1 leaves only r2 approved, as checked below.
            client.saveCertificateRevocationList(crl, "issuer", "signer", Instant.now(), setOf("r1")).get(9, SECONDS)
            assertTrue(client.crlRetrieval("issuer").get(9, SECONDS).crl!!.isRevoked(node))
            assertEquals(setOf("r2"), client.approvedCertificateRevocationRequests().get(9, SECONDS).requestIds)
            client.close()
            // A second close must not throw.
            client.close()
        }
    }

    @Test
    fun `a CRL submission with a bad length or no bytes is a socket exception`() {
        // The buffer holds an int, a byte, a declared length, then the given number of bytes.
        fun submission(length: Int, bytes: Int) = Unpooled.buffer().writeInt(1).writeByte(1).writeInt(length).writeBytes(ByteArray(bytes))
        // A declared length of 99 with only 3 bytes present.
        assertThrows<NetworkServicesSocketException> { CrlSubmissionMessage.fromStream(submission(99, 3)) }
        // A zero length with no bytes also fails.
        assertThrows<NetworkServicesSocketException> { CrlSubmissionMessage.fromStream(submission(0, 0)) }
    }

    @Test
    fun `the signer health check pings each signer's service by its alias`() {
        val port = freePort()
        val remote = { p: Int -> RuntimeRemoteENMServiceConfig("localhost", p, false, true, null) }
        RevocationServiceStub(port, emptySet(), SocketConfig()).apply { start() }.use {
            // Signers name their remote service by alias: "rev" points at the stub and "nm" at a
            // free port where nothing listens.
            val config = RuntimeSigningServiceConfig(mapOf("crl" to RuntimeSignerConfig(CRL, "rev"), "map" to RuntimeSignerConfig(NETWORK_MAP, "nm")),
                    mapOf("rev" to remote(port), "nm" to remote(freePort())))
            val status = SignerClientHealthChecker.fromConfig(config, LoggingContext()).check()
            assertEquals("reachable", status["rev"])
            // An unreachable service reports a status starting with "unreachable" instead of
            // throwing.
            assertTrue(status.getValue("nm").startsWith("unreachable"))
        }
        val unknownAlias = RuntimeSigningServiceConfig(mapOf("csr" to RuntimeSignerConfig(CSR, "im")), emptyMap())
        // A signer whose alias has no remote config fails at construction with
        // NoSuchElementException.
        assertThrows<NoSuchElementException> { SignerClientHealthChecker.fromConfig(unknownAlias, LoggingContext()) }
    }
}
