/*
 * Stores private networks in the private_network table; each network is identified by a random
 * UUID string made when it is created.
 */
package com.r3.enm.nspersistence.impl

import com.r3.enm.logging.*
import com.r3.enm.nspersistence.*
import java.util.UUID

class PersistentPrivateNetworkStorage(private val database: ENMDatabase, override val ctx: LoggingContext) : PrivateNetworkMapGlobalStorage, ENMLoggable {
    /**
     * where follows WHERE directly, so listing every row passes the literal TRUE.
     */
    private fun select(where: String, vararg args: Any) = database.transaction {
        it.query("SELECT * FROM private_network WHERE $where", *args) { rs -> PrivateNetwork(rs.getString("id"), rs.getString("name"), rs.getBoolean("allow_auto_enrollment")) }
    }

    /**
     * Null when no network has this id.
     */
    override fun getPrivateNetwork(id: String) = select("id = ?", id).firstOrNull()

    fun getPrivateNetworks() = select("TRUE")

    /**
     * Returns the generated id, which callers use to refer to the network afterwards.
     */
    fun createPrivateNetwork(name: String, allowAutoEnrollment: Boolean): String {
        val id = UUID.randomUUID().toString()
        database.transaction { it.update("INSERT INTO private_network (id, name, allow_auto_enrollment) VALUES (?, ?, ?)", id, name, allowAutoEnrollment) }
        opsLogger.info("Created private network $name ($id)")
        return id
    }
}
