package com.r3.enm.nspersistence

import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.runtime.enmdb.RuntimeENMDBConfig
import com.r3.enm.nspersistence.migration.MigrationType
import java.sql.*

private const val PRIVATE_NETWORK = "CREATE TABLE IF NOT EXISTS private_network (id VARCHAR(64) PRIMARY KEY, " +
        "name VARCHAR(256) NOT NULL, allow_auto_enrollment BOOLEAN NOT NULL)"

/** The tables of each service; both keep the private networks, so services sharing a database share them. */
sealed class NetworkManagementSchemaServices(val tables: List<String>) {
    object IdentityManagerSchemaV1 : NetworkManagementSchemaServices(listOf(PRIVATE_NETWORK,
            "CREATE TABLE IF NOT EXISTS csr (request_id VARCHAR(64) PRIMARY KEY, legal_name VARCHAR(512) NOT NULL, " +
                    "public_key_hash VARCHAR(64) NOT NULL, request BLOB NOT NULL, private_network_id VARCHAR(64), " +
                    "signed_by VARCHAR(512), cert_path BLOB)",
            "CREATE TABLE IF NOT EXISTS workflow (request_id VARCHAR(64) PRIMARY KEY, status VARCHAR(16) NOT NULL, " +
                    "modified_by VARCHAR(512), rejection_data VARCHAR(4096))"))

    object NetworkMapSchemaV1 : NetworkManagementSchemaServices(listOf(PRIVATE_NETWORK,
            "CREATE TABLE IF NOT EXISTS network_parameters (id IDENTITY PRIMARY KEY, hash VARCHAR(64) NOT NULL UNIQUE, " +
                    "parameters BLOB NOT NULL, signed BLOB)",
            "CREATE TABLE IF NOT EXISTS network_map (id IDENTITY PRIMARY KEY, signed BLOB NOT NULL)",
            "CREATE TABLE IF NOT EXISTS node_info (hash VARCHAR(64) PRIMARY KEY, legal_name VARCHAR(512) NOT NULL, " +
                    "signed BLOB NOT NULL, platform_version INT NOT NULL, private_network_id VARCHAR(64))"))
}

/** One JDBC connection; each transaction holds it alone. */
class ENMDatabase(config: RuntimeENMDBConfig, private val ctx: LoggingContext) : AutoCloseable {
    private val connection: Connection = DriverManager.getConnection(config.jdbcUrl, config.user, config.password).apply { autoCommit = false }

    fun createTables(migrationType: MigrationType, schemas: Set<NetworkManagementSchemaServices>) {
        ctx.ops.info("Creating the $migrationType tables")
        transaction { connection -> schemas.flatMap { it.tables }.forEach { connection.update(it) } }
    }

    @Synchronized
    fun <T> transaction(block: (Connection) -> T): T = try {
        block(connection).also { connection.commit() }
    } catch (e: Exception) {
        connection.rollback()
        throw e
    }

    override fun close() = connection.close()
}

fun Connection.update(sql: String, vararg args: Any?): Int = prepareStatement(sql).use { statement ->
    args.forEachIndexed { i, arg -> statement.setObject(i + 1, arg) }
    statement.executeUpdate()
}

fun <T> Connection.query(sql: String, vararg args: Any?, row: (ResultSet) -> T): List<T> = prepareStatement(sql).use { statement ->
    args.forEachIndexed { i, arg -> statement.setObject(i + 1, arg) }
    statement.executeQuery().use { rs -> generateSequence { if (rs.next()) row(rs) else null }.toList() }
}
