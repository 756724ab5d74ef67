/*
 * Tests the network map service against a revocation stub. Nodes publish signed NodeInfo over
 * HTTP, the service signs a map on its own schedule, and a revoked node drops out of that map.
 */
package com.r3.enm

import com.r3.corda.networkmanage.doorman.DebugCmdLineOptions
import com.r3.enm.core.sockets.SocketConfig
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nspersistence.impl.PersistentNetworkMapStorage
import com.r3.enm.services.networkmap.*
import com.r3.enm.servicesclients.revocation.RevocationServiceClient
import com.typesafe.config.ConfigFactory
import net.sylarel.core.node.*
import net.sylarel.core.serialization.*
import org.junit.jupiter.api.*
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.io.TempDir
import stubs.RevocationServiceStub
import java.nio.file.Path
import java.security.KeyPair
import java.time.Instant
import java.util.UUID

class NetworkMapServiceTest {
    @TempDir
    lateinit var dir: Path
    private val ctx = LoggingContext()
    private val port = freePort()
    /**
     * Port of the RevocationServiceStub that the service consults when checkRevocation is on.
     */
    private val revocationPort = freePort()
    private val ca = TestCrypto.keyPair()
    private val caCertificate = TestCrypto.certificate("CN=CA", ca)

    private fun service(): NetworkMapService {
        val keys = TestCrypto.keyPair()
        val store = TestCrypto.keyStore(dir.resolve("signer"), "signer", keys, TestCrypto.certificate("CN=Network Map", keys))
        // DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive between connections, so
        // parameters saved through a separate storage object stay visible. The minimum platform
        // version of 4 is what Carol's version 3 fails.
        return NetworkMapService(ConfigFactory.parseString("""
            address = "localhost:$port", pollingInterval = 1000, database.jdbcUrl = "jdbc:h2:mem:${UUID.randomUUID()};DB_CLOSE_DELAY=-1"
            versionInfoValidation { minimumPlatformVersion = 4, newPKIOnly = false }
            localSigner { keyStore { file = "$store", password = password }, keyAlias = signer, signInterval = 200, timeout = 5000 }
            enmListener.port = ${freePort()}, checkRevocation = true, privateNetworkAutoEnrolment = false
            revocation { host = localhost, port = $revocationPort }""").networkMapConfig(ctx), DebugCmdLineOptions(dir), ctx)
    }

    /**
     * Each node gets a fresh key and a CA-issued certificate. signer, when given, signs in place
     * of the node's own key. Returns status, body and certificate.
     */
    private fun publish(name: String, platformVersion: Int, signer: KeyPair? = null) = TestCrypto.keyPair().let { keys ->
        val certificate = TestCrypto.certificate(name, keys, caCertificate to ca.private)
        val nodeInfo = NodeInfo(emptyList(), certificate, platformVersion, 1).signWith((signer ?: keys).private, certificate)
        httpCall("http://localhost:$port/network-map/publish", nodeInfo.serialize().bytes).run { Triple(statusCode(), String(body()), certificate) }
    }

    /**
     * Fetches signed data, checks its signature, then casts the value to T.
     */
    private inline fun <reified T : Any> get(path: String): T = httpCall("http://localhost:$port/network-map/$path").body()
            .deserialize<SignedData<T>>().verified(T::class.java)

    @Test
    fun `nodes publish and fetch the signed map, which leaves out a revoked node, with no start without parameters`() {
        RevocationServiceStub(revocationPort, emptySet(), SocketConfig()).apply { start() }.use {
            service().use { service ->
                assertThrows<IllegalArgumentException> { service.start() }
                PersistentNetworkMapStorage(service.database, ctx).saveNetworkParameters(NetworkParameters(4, 1, Instant.now()))
                service.start()
                // Alice's reply body is her NodeInfo hash, compared with the map below.
                val (_, alice) = publish("O=Alice, L=London, C=GB", 4)
                val (status, _, bob) = publish("O=Bob, L=Paris, C=FR", 5)
                // Bob at version 5 is accepted. Carol at 3 is under the minimum of 4, and Dan's
                // NodeInfo is signed by a key other than his certificate's, so both get 400.
                assertEquals(listOf(200, 400, 400), listOf(status, publish("O=Carol, L=Rome, C=IT", 3).first, publish("O=Dan, L=Oslo, C=NO", 4, TestCrypto.keyPair()).first))
                // Revokes Bob's certificate through the stub; get() waits with no timeout.
                RevocationServiceClient("localhost", revocationPort, SocketConfig(), ctx).saveCertificateRevocationList(TestCrypto.crl(caCertificate, ca.private, bob),
                        caCertificate.subjectX500Principal.name, "signer", Instant.now(), emptySet()).get()
                // Leaves time for a 1000 ms poll and a 200 ms signing round.
                Thread.sleep(1500)
                val map = get<NetworkMap>("")
                // Only Alice remains, because Bob was revoked.
                assertEquals(listOf(alice), map.nodeInfoHashes.map { it.hex })
                assertEquals("O=Alice, L=London, C=GB", get<NodeInfo>("node-info/$alice").legalName.toString())
                // The parameters are fetched by the hash the map names.
                assertEquals(4, get<NetworkParameters>("network-parameters/${map.networkParameterHash}").minimumPlatformVersion)
            }
        }
    }
}
