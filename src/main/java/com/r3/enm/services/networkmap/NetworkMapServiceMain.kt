/*
 * Starts the network map service from a config file, optionally storing new network parameters
 * first. networkMapConfig maps config keys to runtime settings and fills in defaults: no local
 * signer without a localSigner section, revocation checks off unless checkRevocation is true, and
 * private network auto-enrolment on unless it is set false. When a parameters file is given, its
 * minimum platform version and epoch, together with the current time, are saved as new unsigned
 * parameters before the service starts.
 */
package com.r3.enm.services.networkmap

import com.r3.corda.networkmanage.doorman.DebugCmdLineOptions
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.*
import com.r3.enm.nsconfig.runtime.*
import com.r3.enm.nsconfig.user.VersionInfoValidationConfig
import com.r3.enm.nspersistence.impl.PersistentNetworkMapStorage
import com.typesafe.config.Config
import net.sylarel.core.node.NetworkParameters
import java.nio.file.Paths
import java.time.Instant
import kotlin.system.exitProcess

fun Config.networkMapConfig(ctx: LoggingContext) = RuntimeNetworkMapConfig(
        address(),
        getLong("pollingInterval"),
        database(),
        shell(),
        VersionInfoValidationConfig(getInt("versionInfoValidation.minimumPlatformVersion"), getBoolean("versionInfoValidation.newPKIOnly")),
        if (!hasPath("localSigner")) null else getConfig("localSigner").let {
            // The key password falls back to the key store password when keyPassword is absent.
            val password = it.getString("keyStore.password")
            RuntimeLocalSignerConfig(RuntimeLocalKeyStoreConfig(Paths.get(it.getString("keyStore.file")), password), it.getString("keyAlias"),
                    if (it.hasPath("keyPassword")) it.getString("keyPassword") else password, it.getLong("signInterval"), it.getLong("timeout"))
        },
        socket("enmListener", ctx),
        hasPath("checkRevocation") && getBoolean("checkRevocation"),
        remote("identityManager", ctx),
        remote("revocation", ctx),
        !hasPath("privateNetworkAutoEnrolment") || getBoolean("privateNetworkAutoEnrolment"))

fun main(args: Array<String>) {
    val ctx = LoggingContext("network-map")
    val options = DebugCmdLineOptions.parse(args)
    val service = NetworkMapService(loadConfig(options.configFile, ctx) { it.networkMapConfig(ctx) }, options, ctx)
    // Saved through the service's database before start; the parameters stay unsigned until a
    // signer signs them.
    options.networkParametersFile?.let { file ->
        val parameters = loadConfig(file, ctx) { NetworkParameters(it.getInt("minimumPlatformVersion"), it.getInt("epoch"), Instant.now()) }
        PersistentNetworkMapStorage(service.database, ctx).saveNetworkParameters(parameters)
    }
    // An IllegalArgumentException from start is printed to the console, and the service is closed
    // before the process exits with status 1; other exceptions propagate.
    try {
        service.start()
    } catch (e: IllegalArgumentException) {
        ctx.console.error(e.message)
        service.close()
        exitProcess(1)
    }
}
