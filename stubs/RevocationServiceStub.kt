// Stand-in for the revocation service, an outside server: it keeps the CRLs submitted to it and the
// approved revocation request ids from its file, and answers the protocol from them.
// Usage: RevocationServiceStubKt <port> [approved-ids-file] [key-store trust-store password]
package stubs

import com.r3.enm.core.sockets.*
import com.r3.enm.core.sockets.server.NSNettyServer
import com.r3.enm.corewrapper.sockets.logging.NSNettyLogWrapper
import com.r3.enm.logging.LoggingContext
import com.r3.enm.servicesapi.revocation.handlers.*
import java.nio.file.*
import java.security.cert.X509CRL
import java.util.concurrent.ConcurrentHashMap

class RevocationServiceStub(port: Int, private val approved: Set<String>, config: SocketConfig) :
        NSNettyServer(port, ::readRevocationMessage, NSNettyLogWrapper(LoggingContext("revocation-stub"), "Revocation stand-in"), config) {
    private val crls = ConcurrentHashMap<String, X509CRL>()
    private val covered = ConcurrentHashMap.newKeySet<String>()

    override fun respond(request: NSSocketMessage<*>): NSSocketMessage<*> = when (request) {
        is RevocationPingMessage -> RevocationPingResponse()
        is CrlRetrievalMessage -> CrlRetrievalResponseMessage(crls[request.issuer])
        is ApprovedCertificateRevocationRequestsRetrievalMessage -> ApprovedCertificateRevocationRequestsResponseMessage(approved - covered)
        is CrlSubmissionMessage -> {
            crls[request.issuer] = request.submission.crl
            covered += request.revokedRequests
            CrlSubmissionResponse()
        }
        else -> throw IllegalArgumentException("Not a request: $request")
    }
}

fun main(args: Array<String>) {
    val approved = args.getOrNull(1)?.let { file -> Files.readAllLines(Paths.get(file)).map { it.trim() }.filter { it.isNotEmpty() }.toSet() } ?: emptySet()
    val ssl = if (args.size >= 5) SocketConfig(keyStore = SslKeyStoreConfig(Paths.get(args[2]), args[4]), trustStore = SslTrustStoreConfig(Paths.get(args[3]), args[4])) else SocketConfig()
    RevocationServiceStub(args[0].toInt(), approved, ssl).start()
}
