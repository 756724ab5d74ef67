// Stand-in for an outside approval system, the CSR workflow's plug-in: it records the requests
// handed to it and reads its decisions from `decisionsFile`: <request id> APPROVED|REJECTED <by> [reason]
package stubs

import com.r3.corda.networkmanage.api.model.CertificateSigningRequest
import com.r3.corda.networkmanage.api.workflow.*
import com.typesafe.config.Config
import java.nio.file.*
import java.util.concurrent.ConcurrentHashMap

class ApprovalSystemStub(config: Config?) : WorkflowPlugin<CertificateSigningRequest> {
    private val decisionsFile = Paths.get(config?.getString("decisionsFile") ?: "decisions.txt")
    private val requests = ConcurrentHashMap<String, CertificateSigningRequest>()

    override fun createRequest(requestId: String, request: CertificateSigningRequest) {
        requests[requestId] = request
    }

    override fun getRequest(requestId: String): WorkflowRequest<CertificateSigningRequest>? {
        val request = requests[requestId] ?: return null
        val decision = if (Files.exists(decisionsFile)) Files.readAllLines(decisionsFile).map { it.trim().split(Regex("\\s+"), 4) }.lastOrNull { it[0] == requestId && it.size >= 3 } else null
        return decision?.let { WorkflowRequest(request, RequestStatus.valueOf(it[1]), it[2], it.getOrNull(3)) }
                ?: WorkflowRequest(request, RequestStatus.NEW, null, null)
    }
}
