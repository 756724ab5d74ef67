/*
 * Parses the debug command line and runs a web service; subclasses supply the config, schemas and
 * handlers. The database opens and creates its tables on first use, start binds an HTTP server to
 * the configured address, and close undoes every registered resource.
 */
package com.r3.corda.networkmanage.doorman

import com.r3.enm.logging.*
import com.r3.enm.nsconfig.runtime.RuntimeServiceConfig
import com.r3.enm.nspersistence.*
import com.r3.enm.nspersistence.migration.MigrationType
import com.r3.enm.nswebservice.ENMRestHandler
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.*

class DebugCmdLineOptions(val configFile: Path, val networkParametersFile: Path? = null) {
    companion object {
        fun parse(args: Array<String>): DebugCmdLineOptions {
            // Arguments are read in pairs, so "--config-file a.conf --network-parameters p.json"
            // gives two entries. A trailing flag with no value maps to null, and a repeated flag
            // keeps its last value.
            val options = args.toList().chunked(2).associate { it[0] to it.getOrNull(1) }
            val configFile = requireNotNull(options["--config-file"]) { "Usage: --config-file <file> [--network-parameters <file>]" }
            return DebugCmdLineOptions(Paths.get(configFile), options["--network-parameters"]?.let { Paths.get(it) })
        }
    }
}

abstract class NetworkManagementServer(val cmdLineParams: DebugCmdLineOptions, loggingContext: LoggingContext) : ENMLoggable, AutoCloseable {
    override val ctx = loggingContext
    abstract val config: RuntimeServiceConfig
    abstract val migrationType: MigrationType
    abstract val schemas: Set<NetworkManagementSchemaServices>
    abstract val services: List<ENMRestHandler>
    val closeActions = mutableListOf<() -> Unit>()

    /**
     * The database is lazy, so its tables are created on first access and its close action is
     * registered only once it exists.
     */
    val database: ENMDatabase by lazy {
        ENMDatabase(config.database, ctx).also {
            it.createTables(migrationType, schemas)
            closeActions += { it.close() }
        }
    }

    fun start() {
        val handlers = services
        val server = HttpServer.create(InetSocketAddress(config.address.host, config.address.port), 0)
        handlers.forEach { server.createContext(it.path, it) }
        server.start()
        closeActions += { server.stop(0) }
        ctx.withLoggers(opsLogger, ctx.console).forEach { it.info("Web service started at http://${config.address}") }
    }

    override fun close() {
        // The list is copied and cleared under the lock, so a second close runs nothing. It is
        // reversed so the resource registered last is closed first.
        val actions = synchronized(closeActions) { closeActions.reversed().also { closeActions.clear() } }
        // A failing action is logged and the remaining actions still run.
        actions.forEach { action -> runCatching(action).onFailure { opsLogger.warn("Close action failed", it) } }
    }
}
