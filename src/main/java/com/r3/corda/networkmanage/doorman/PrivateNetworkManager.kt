/*
 * Creates and lists private networks through persistent storage.
 */
package com.r3.corda.networkmanage.doorman

import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.runtime.RuntimeNetworkMapConfig
import com.r3.enm.nspersistence.ENMDatabase
import com.r3.enm.nspersistence.impl.PersistentPrivateNetworkStorage

class PrivateNetworkManager(private val storage: PersistentPrivateNetworkStorage) {
    fun create(name: String, allowAutoEnrollment: Boolean): String = storage.createPrivateNetwork(name, allowAutoEnrollment)

    /**
     * Each network gives one line, such as "id1 Alpha allowAutoEnrollment=true\n"; with no
     * networks the result is an empty string.
     */
    fun describe(): String = storage.getPrivateNetworks().joinToString("") { "${it.id} ${it.name} allowAutoEnrollment=${it.allowAutoEnrollment}\n" }

    companion object {
        /**
         * Opens a database connection of its own from the config.
         */
        fun fromConfig(config: RuntimeNetworkMapConfig, ctx: LoggingContext) =
                PrivateNetworkManager(PersistentPrivateNetworkStorage(ENMDatabase(config.database, ctx), ctx.subContext("PrivateNetworkManager")))
    }
}
