/*
 * Tests the identity manager end to end. CSRs arrive over HTTP, a stub approval plug-in reads
 * decisions from a file, and a socket client looks requests up by key hash. Each test gets a fresh
 * in-memory H2 database and its own ports.
 */
package com.r3.enm

import com.r3.corda.networkmanage.api.model.*
import com.r3.corda.networkmanage.api.model.CertificateSigningRequestRejectionReason.*
import com.r3.corda.networkmanage.api.workflow.RequestStatus.REJECTED
import com.r3.corda.networkmanage.doorman.DebugCmdLineOptions
import com.r3.enm.core.sockets.SocketConfig
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.runtime.*
import com.r3.enm.nsconfig.runtime.enmdb.RuntimeENMDBConfig
import com.r3.enm.nspersistence.RequestValidationException
import com.r3.enm.nspersistence.impl.PersistentPrivateNetworkStorage
import com.r3.enm.services.identitymanager.*
import com.r3.enm.services.identitymanager.workflow.*
import com.r3.enm.servicesclients.identitymanager.IdentityManagerServiceClient
import com.typesafe.config.ConfigFactory
import net.sylarel.core.internal.*
import net.sylarel.core.utilities.NetworkHostAndPort
import org.bouncycastle.pkcs.PKCS10CertificationRequest
import org.junit.jupiter.api.*
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.io.TempDir
import java.nio.file.*
import java.security.cert.CertificateFactory
import java.util.UUID
import java.util.concurrent.TimeUnit.SECONDS

class IdentityManagerTest {
    @TempDir
    lateinit var dir: Path
    private val ctx = LoggingContext()
    private val port = freePort()
    /**
     * Socket listener port, separate from the HTTP port.
     */
    private val listener = freePort()
    private val alice = TestCrypto.keyPair()
    private val aliceCsr = TestCrypto.csr("O=Alice, L=London, C=GB", alice)
    /**
     * The file the stub plug-in reads its decisions from; tests write one line per request.
     */
    private val decisions by lazy { dir.resolve("decisions") }
    /**
     * Lazy, so it is built only after JUnit injects dir.
     */
    private val service by lazy {
        val plugin = UserCsrWorkflowConfig("stubs.ApprovalSystemStub", ConfigFactory.parseMap(mapOf("decisionsFile" to "$decisions"))).apply { validate("") }
        IdentityManagerService(RuntimeIdentityManagerConfig(NetworkHostAndPort("localhost", port), RuntimeENMDBConfig("jdbc:h2:mem:${UUID.randomUUID()}"),
                RuntimeShellConfig(false), RuntimeSocketConfig(listener), plugin.toRuntimeConfig()), DebugCmdLineOptions(dir), ctx)
    }

    @AfterEach
    fun close() = service.close()

    @Test
    fun `a node submits a CSR, polls it, and the network map looks its key up`() {
        service.start()
        val url = "http://localhost:$port/certificate-signing-request"
        // The POST reply body is the new request id.
        val id = String(httpCall(url, aliceCsr.encoded).body())
        Files.write(decisions, listOf("$id APPROVED admin"))
        // Polling reflects the decision written to the file.
        assertEquals("APPROVED by admin", String(httpCall("$url/$id").body()))
        val client = IdentityManagerServiceClient("localhost", listener, SocketConfig(), ctx)
        client.connect()
        // Looked up by the SHA-256 of the encoded key, waiting at most 9 seconds.
        assertEquals(id, client.getRequest(alice.public.hash).get(9, SECONDS).requestId)
        client.close()
    }

    @Test
    fun `the workflow refuses duplicates, roles and closed private networks, and the plug-in's view comes first`() {
        val workflow = service.workflow
        // Any exception counts as a refusal; reason further expects a RequestValidationException.
        fun refused(csr: PKCS10CertificationRequest, network: String? = null) = assertThrows<Exception> { workflow.createRequest(CertificateSigningRequestSubmission(csr, network)) }
        fun reason(csr: PKCS10CertificationRequest) = (refused(csr) as RequestValidationException).rejectionReason
        val id = workflow.createRequest(CertificateSigningRequestSubmission(aliceCsr))
        // Resubmitting the same CSR returns the existing id instead of failing.
        assertEquals(id, workflow.createRequest(CertificateSigningRequestSubmission(aliceCsr)))
        // Same key under a new name.
        assertEquals(DUPLICATE_PUBLIC_KEY, reason(TestCrypto.csr("O=Bob, L=Paris, C=FR", alice)))
        // Same name under a new key; an explicit NODE_CA role does not get past the name check.
        assertEquals(DUPLICATE_X500_NAME, reason(TestCrypto.csr("O=Alice, L=London, C=GB", TestCrypto.keyPair(), CertRole.NODE_CA)))
        // A TLS role is refused.
        assertEquals(CERTIFICATE_ROLE_NOT_ALLOWED, reason(TestCrypto.csr("O=Carol, L=Rome, C=IT", TestCrypto.keyPair(), CertRole.TLS)))
        val dan = TestCrypto.csr("O=Dan, L=Oslo, C=NO", TestCrypto.keyPair())
        // "none" names no private network, and the network created below with false refuses
        // automatic enrolment.
        assert(refused(dan, "none") is PrivateNetworkDoesNotExist)
        assert(refused(dan, PersistentPrivateNetworkStorage(service.database, ctx).createPrivateNetwork("closed", false)) is PrivateNetworkAutoEnrollmentNotAllowed)

        workflow.processRequests()
        Files.write(decisions, listOf("$id REJECTED admin bad name"))
        // The rejection written after processRequests shows at once, so getWorkflowRequest reads
        // the plug-in's current view.
        assertEquals(listOf(REJECTED, "admin", "bad name"), workflow.getWorkflowRequest(id)!!.run { listOf(status, modifiedBy, rejectionData) })
        // A rejected request is no longer found by its key.
        assertEquals(null, workflow.getRequest(alice.public.hash))
        workflow.processRequests()
        // No new requests remain after a second pass.
        assertEquals(emptySet<String>(), workflow.getNewWorkflowRequests().keys)
        Files.write(decisions, listOf("$id DONE admin"))
        workflow.markAsDone(id, CertificateFactory.getInstance("X.509").generateCertPath(listOf(TestCrypto.certificate("O=Alice, L=London, C=GB", alice))), "signer")
        // modifiedBy comes from markAsDone, not from the "admin" in the decisions file.
        assertEquals("signer", workflow.getWorkflowRequest(id)!!.modifiedBy)
        // Once the request is done, the same CSR is refused as a duplicate name instead of
        // returning the old id.
        assertEquals(DUPLICATE_X500_NAME, reason(aliceCsr))
    }
}
