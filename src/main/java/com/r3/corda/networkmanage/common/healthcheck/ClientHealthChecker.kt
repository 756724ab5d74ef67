/*
 * Probes each configured service client by connecting, pinging within a timeout and closing, and
 * reports one status string per service name.
 */
package com.r3.corda.networkmanage.common.healthcheck

import com.r3.enm.core.sockets.client.NSNettyClient
import com.r3.enm.servicesclients.ping.ENMServiceClient
import java.util.concurrent.TimeUnit

abstract class ClientHealthChecker {
    enum class ClientType(val description: String) {
        IDENTITY_MANAGER("Identity Manager"),
        REVOCATION("Revocation Service")
    }

    abstract fun createEnmServiceClients(): Map<String, NSNettyClient?>

    /**
     * A null client gives "not configured". A ping that throws or exceeds the timeout gives
     * "unreachable" plus its cause, and the loop goes on to the next service.
     */
    fun check(timeoutMillis: Long = 5000): Map<String, String> = createEnmServiceClients().mapValues { (_, client) ->
        if (client == null) return@mapValues "not configured"
        try {
            client.connect()
            (client as ENMServiceClient<*>).pingServer().get(timeoutMillis, TimeUnit.MILLISECONDS)
            "reachable"
        } catch (e: Exception) {
            "unreachable: ${e.cause ?: e}"
        } finally {
            client.close()
        }
    }
}
