/*
 * Text commands for the network map shell, each returning the string to print. The implementation
 * reads storage directly for nodes and parameters, and hands health checks, private networks and
 * shutdown to the objects it is given.
 */
package com.r3.enm.services.networkmap.shell

import com.r3.corda.networkmanage.doorman.PrivateNetworkManager
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nspersistence.impl.*
import com.r3.enm.services.networkmap.healthcheck.NetworkMapClientHealthChecker
import com.r3.enm.services.networkmap.webservice.describeNodes

/**
 * Every command, including create and shutdown, returns text for the shell to show.
 */
interface NetworkMapShellCommands {
    fun healthCheck(): String
    fun nodes(): String
    fun networkParameters(): String
    fun privateNetworks(): String
    fun createPrivateNetwork(name: String, allowAutoEnrollment: Boolean): String
    fun shutdown(): String
}

class NetworkMapShellCommandsImpl(private val networkMapStorage: PersistentNetworkMapStorage,
                                  private val nodeInfoStorage: PersistentNodeInfoStorage,
                                  private val privateNetworkManager: PrivateNetworkManager,
                                  private val healthChecker: NetworkMapClientHealthChecker,
                                  private val ctx: LoggingContext,
                                  private val shutdownService: () -> Unit) : NetworkMapShellCommands {
    /**
     * One "key: value" line per health check entry.
     */
    override fun healthCheck() = healthChecker.check().entries.joinToString("\n") { "${it.key}: ${it.value}" }

    /**
     * The same listing as the REST user endpoint, or "No nodes" when it is empty.
     */
    override fun nodes() = describeNodes(nodeInfoStorage, networkMapStorage).ifEmpty { "No nodes" }

    /**
     * Two lines: first the parameters named by the current signed map, then the newest stored
     * ones. A missing entry prints "null null signed=false", and the two lines are equal when no
     * newer parameters are waiting to be signed.
     */
    override fun networkParameters() = listOf(networkMapStorage.currentNetworkParameters, networkMapStorage.latestNetworkParameters)
            .joinToString("\n") { "${it?.hash} ${it?.networkParameters} signed=${it?.signed != null}" }

    override fun privateNetworks() = privateNetworkManager.describe().ifEmpty { "No private networks" }

    override fun createPrivateNetwork(name: String, allowAutoEnrollment: Boolean) = privateNetworkManager.create(name, allowAutoEnrollment)

    /**
     * The message is logged before shutdownService runs, and "Stopped" is returned only after it
     * returns.
     */
    override fun shutdown(): String {
        ctx.ops.info("Shutting down from the shell")
        shutdownService()
        return "Stopped"
    }
}
