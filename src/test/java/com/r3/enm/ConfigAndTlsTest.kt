/*
 * Tests that user configs validate before they become runtime configs, and that loading a trust
 * store rejects expired certificates.
 */
package com.r3.enm

import com.r3.enm.core.sockets.*
import com.r3.enm.nsconfig.*
import com.r3.enm.nsconfig.user.*
import com.r3.enm.services.identitymanager.UserCsrWorkflowConfig
import org.junit.jupiter.api.*
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.io.TempDir
import java.nio.file.*
import java.security.cert.CertificateExpiredException
import java.time.Instant

class ConfigAndTlsTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `a store config names an existing file before it instantiates, and a plug-in a loadable class`() {
        val missing = UserSSLKeyStoreConfig("$dir/none", "secret")
        // Errors are keyed by the given prefix, here "ssl.location".
        assertEquals(setOf(ValidationError("ssl.location: File for KeyStore \"$dir/none\" does NOT exist")), missing.validate("ssl"))
        // An invalid config refuses to instantiate.
        assertThrows<ConfigInstantiationException> { missing.toRuntimeConfig() }
        val existing = UserSSLKeyStoreConfig(Files.createFile(dir.resolve("keys")).toString(), "secret", keyPassword = "")
        assertEquals(emptySet<ValidationError>(), existing.validate(""))
        // With keyPassword left blank, the runtime key password is the store password.
        assertEquals("secret", existing.toRuntimeConfig().keyPassword)
        // A plug-in class that cannot be loaded gives one validation error.
        assertEquals(1, UserCsrWorkflowConfig("no.such.Plugin", null).validate("").size)
        assertEquals(0, UserCsrWorkflowConfig("stubs.ApprovalSystemStub", null).validate("").size)
    }

    @Test
    fun `loadAndVerifyJKS refuses a store with an expired certificate`() {
        val keys = TestCrypto.keyPair()
        // Each store gets its own file, named by its expiry instant.
        fun store(notAfter: Instant) = SslTrustStoreConfig(TestCrypto.keyStore(dir.resolve("$notAfter"), "a", keys, TestCrypto.certificate("CN=A", keys, notAfter = notAfter)), "password")
        // One minute left loads; one minute past throws CertificateExpiredException.
        assertEquals(listOf("a"), loadAndVerifyJKS(store(Instant.now().plusSeconds(60))).aliases())
        assertThrows<CertificateExpiredException> { loadAndVerifyJKS(store(Instant.now().minusSeconds(60))) }
    }
}
