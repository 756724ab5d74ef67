/*
 * Wraps one JDBC connection with manual commit. transaction runs a block and commits or rolls
 * back, the helpers run statements with bound parameters, and each schema lists the CREATE
 * statements for its tables.
 */
package com.r3.enm.nspersistence

import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.runtime.enmdb.RuntimeENMDBConfig
import com.r3.enm.nspersistence.migration.MigrationType
import java.sql.*

private const val PRIVATE_NETWORK = "CREATE TABLE IF NOT EXISTS private_network (id VARCHAR PRIMARY KEY, " +
        "name VARCHAR NOT NULL, allow_auto_enrollment BOOLEAN NOT NULL)"

/**
 * Every statement uses IF NOT EXISTS, so running them again, or for two schemas that share
 * private_network, leaves existing tables alone.
 */
sealed class NetworkManagementSchemaServices(val tables: List<String>) {
    object IdentityManagerSchemaV1 : NetworkManagementSchemaServices(listOf(PRIVATE_NETWORK,
            "CREATE TABLE IF NOT EXISTS csr (request_id VARCHAR PRIMARY KEY, legal_name VARCHAR NOT NULL, " +
                    "public_key_hash VARCHAR NOT NULL, request BLOB NOT NULL, private_network_id VARCHAR, " +
                    "signed_by VARCHAR, cert_path BLOB)",
            "CREATE TABLE IF NOT EXISTS workflow (request_id VARCHAR PRIMARY KEY, status VARCHAR NOT NULL, " +
                    "modified_by VARCHAR, rejection_data VARCHAR)"))

    object NetworkMapSchemaV1 : NetworkManagementSchemaServices(listOf(PRIVATE_NETWORK,
            "CREATE TABLE IF NOT EXISTS network_parameters (id IDENTITY PRIMARY KEY, hash VARCHAR NOT NULL UNIQUE, " +
                    "parameters BLOB NOT NULL, signed BLOB)",
            "CREATE TABLE IF NOT EXISTS network_map (id IDENTITY PRIMARY KEY, signed BLOB NOT NULL)",
            "CREATE TABLE IF NOT EXISTS node_info (hash VARCHAR PRIMARY KEY, legal_name VARCHAR NOT NULL, " +
                    "signed BLOB NOT NULL, platform_version INT NOT NULL, private_network_id VARCHAR)"))
}

class ENMDatabase(config: RuntimeENMDBConfig, private val ctx: LoggingContext) : AutoCloseable {
    /**
     * With autocommit off, nothing is saved until transaction commits.
     */
    private val connection: Connection = DriverManager.getConnection(config.jdbcUrl, config.user, config.password).apply { autoCommit = false }

    fun createTables(migrationType: MigrationType, schemas: Set<NetworkManagementSchemaServices>) {
        ctx.ops.info("Creating the $migrationType tables")
        // All tables are created in one transaction; migrationType is only logged.
        transaction { connection -> schemas.flatMap { it.tables }.forEach { connection.update(it) } }
    }

    /**
     * Every caller shares the one connection, so the lock keeps statements from different blocks
     * from interleaving.
     */
    @Synchronized
    fun <T> transaction(block: (Connection) -> T): T = try {
        block(connection).also { connection.commit() }
    } catch (e: Exception) {
        // Any exception rolls back the work, then is rethrown so the caller sees the failure.
        connection.rollback()
        throw e
    }

    override fun close() = connection.close()
}

/**
 * Arguments bind in order to the 1-based placeholders, and the result is the number of rows
 * changed.
 */
fun Connection.update(sql: String, vararg args: Any?): Int = prepareStatement(sql).use { statement ->
    args.forEachIndexed { i, arg -> statement.setObject(i + 1, arg) }
    statement.executeUpdate()
}

fun <T> Connection.query(sql: String, vararg args: Any?, row: (ResultSet) -> T): List<T> = prepareStatement(sql).use { statement ->
    args.forEachIndexed { i, arg -> statement.setObject(i + 1, arg) }
    // Rows are mapped as they are read and collected into a list before the result set closes.
    statement.executeQuery().use { rs -> generateSequence { if (rs.next()) row(rs) else null }.toList() }
}
