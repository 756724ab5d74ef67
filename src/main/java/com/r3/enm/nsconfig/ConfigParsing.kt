/*
 * Turns HOCON settings into runtime config objects. loadConfig parses and resolves a file, and the
 * Config extensions read each section, fill defaults for optional keys and validate key and trust
 * stores.
 */
package com.r3.enm.nsconfig

import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.runtime.*
import com.r3.enm.nsconfig.runtime.enmdb.RuntimeENMDBConfig
import com.r3.enm.nsconfig.user.*
import com.typesafe.config.*
import net.sylarel.core.utilities.NetworkHostAndPort
import java.nio.file.Path

/** Reads a HOCON file with [build]; a missing or wrong setting is reported and ends the process. */
fun <T> loadConfig(file: Path, ctx: LoggingContext, build: (Config) -> T): T = try {
    // A missing file fails require with IllegalArgumentException, which is not a ConfigException
    // and so does not reach exitOnError.
    build(ConfigFactory.parseFile(file.toFile().also { require(it.isFile) { "Config file $file does not exist" } }).resolve())
} catch (e: ConfigException) {
    setOf(ValidationError(e.message ?: e.toString())).exitOnError(ctx)
    // This rethrow is reached only if exitOnError returns.
    throw e
}

fun <T> RuntimeConfigInstantiable<T>.validated(path: String, ctx: LoggingContext): T {
    validate(path).exitOnError(ctx)
    return toRuntimeConfig()
}

private fun Config.stringOr(path: String, default: String) = if (hasPath(path)) getString(path) else default

private fun Config.booleanOr(path: String, default: Boolean) = if (hasPath(path)) getBoolean(path) else default

fun Config.address(): NetworkHostAndPort = NetworkHostAndPort.parse(getString("address"))

/**
 * Only jdbcUrl is required; user defaults to "sa" and password to an empty string.
 */
fun Config.database() = getConfig("database").let { RuntimeENMDBConfig(it.getString("jdbcUrl"), it.stringOr("user", "sa"), it.stringOr("password", "")) }

fun Config.shell() = RuntimeShellConfig(booleanOr("shell.enabled", false))

fun Config.ssl(path: String, ctx: LoggingContext): RuntimeSSLConfig? {
    // SSL is optional, but once "<path>.ssl" exists, its keyStore and trustStore sections, each
    // with a location and password, are required.
    if (!hasPath("$path.ssl")) return null
    val keyStore = getConfig("$path.ssl.keyStore")
    val trustStore = getConfig("$path.ssl.trustStore")
    return RuntimeSSLConfig(
            UserSSLKeyStoreConfig(keyStore.getString("location"), keyStore.getString("password"), ctx = ctx,
                    keyPassword = keyStore.stringOr("keyPassword", "")).validated("$path.ssl.keyStore", ctx),
            UserSSLTrustStoreConfig(trustStore.getString("location"), trustStore.getString("password")).validated("$path.ssl.trustStore", ctx))
}

fun Config.socket(path: String, ctx: LoggingContext) = RuntimeSocketConfig(getInt("$path.port"), ssl(path, ctx))

/**
 * A missing section gives the null config object. Otherwise host and port are required, and
 * reconnect and verifyCertificates default to true.
 */
fun Config.remote(path: String, ctx: LoggingContext): RuntimeRemoteENMServiceConfig = if (!hasPath(path)) NullRuntimeRemoteENMServiceConfig else
    RuntimeRemoteENMServiceConfig(getString("$path.host"), getInt("$path.port"), booleanOr("$path.reconnect", true),
            booleanOr("$path.verifyCertificates", true), ssl(path, ctx))
