/*
 * Keeps network parameters, signed network maps and node infos in three database tables, and runs
 * each read or write in its own database transaction. Parameters are first inserted unsigned under
 * the SHA-256 of their serialized bytes; a signature is attached later by updating the row with
 * the matching hash. The current parameters are found through the hash named in the newest signed
 * network map, while the latest parameters are simply the row with the highest id. Network maps
 * are only appended, so the newest row is the current map. Node infos are deleted and re-inserted
 * per legal name, so a later publish of a name replaces its earlier row.
 */
package com.r3.enm.nspersistence.impl

import com.r3.enm.logging.*
import com.r3.enm.nspersistence.*
import net.sylarel.core.crypto.SecureHash
import net.sylarel.core.node.*
import net.sylarel.core.serialization.*
import java.sql.ResultSet

/**
 * One network_parameters row; signed stays null until saveSignedNetworkParameters fills in the row
 * with the same hash.
 */
class NetworkParametersEntity(val hash: SecureHash, val networkParameters: NetworkParameters, val signed: SignedData<NetworkParameters>?)

class PersistentNetworkMapStorage(private val database: ENMDatabase, override val ctx: LoggingContext) : ENMLoggable {
    /**
     * Appends the given SQL tail to the query, passes values as placeholders and keeps only the
     * first row, so callers that can match several rows add their own ORDER BY and LIMIT.
     */
    private fun parameters(where: String, vararg args: Any) = database.transaction {
        it.query("SELECT * FROM network_parameters $where", *args) { rs: ResultSet ->
            NetworkParametersEntity(SecureHash(rs.getString("hash")), rs.getBytes("parameters").deserialize(), rs.getBytes("signed")?.deserialize())
        }
    }.firstOrNull()

    /**
     * Null when no network map has been saved yet; otherwise these are the parameters the newest
     * map names, which can be older than latestNetworkParameters while newer ones await signing.
     */
    val currentNetworkParameters: NetworkParametersEntity?
        get() = signedNetworkMap?.let { getNetworkParameters(it.verified(NetworkMap::class.java).networkParameterHash) }

    val latestNetworkParameters: NetworkParametersEntity? get() = parameters("ORDER BY id DESC LIMIT 1")

    val latestSignedNetworkParameters: NetworkParametersEntity? get() = parameters("WHERE signed IS NOT NULL ORDER BY id DESC LIMIT 1")

    fun getNetworkParameters(hash: SecureHash) = parameters("WHERE hash = ?", hash.hex)

    /**
     * The hash is taken over exactly the bytes that are stored, so getNetworkParameters with the
     * returned hash finds this row.
     */
    fun saveNetworkParameters(networkParameters: NetworkParameters): SecureHash {
        val raw = networkParameters.serialize().bytes
        val hash = SecureHash.sha256(raw)
        database.transaction { it.update("INSERT INTO network_parameters (hash, parameters) VALUES (?, ?)", hash.hex, raw) }
        opsLogger.info("Stored network parameters $hash: $networkParameters")
        return hash
    }

    fun saveSignedNetworkParameters(signed: SignedData<NetworkParameters>) {
        // Finds the row by signed.hash, so that hash has to match the one saveNetworkParameters
        // returned for these parameters; with no matching row, no parameters become signed.
        database.transaction { it.update("UPDATE network_parameters SET signed = ? WHERE hash = ?", signed.serialize().bytes, signed.hash.hex) }
    }

    /**
     * The row with the highest id is the current map; null before any map is saved.
     */
    val signedNetworkMap: SignedData<NetworkMap>?
        get() = database.transaction { it.query("SELECT signed FROM network_map ORDER BY id DESC LIMIT 1") { rs -> rs.getBytes(1) } }
                .firstOrNull()?.deserialize()

    fun saveNetworkMap(signed: SignedData<NetworkMap>) {
        database.transaction { it.update("INSERT INTO network_map (signed) VALUES (?)", signed.serialize().bytes) }
    }

    /**
     * Keys come from the stored hash column and are not recomputed here; each signed payload is
     * deserialized and passed through verified as it is read.
     */
    fun getNodeInfos(): Map<SecureHash, NodeInfo> = database.transaction {
        it.query("SELECT hash, signed FROM node_info") { rs -> SecureHash(rs.getString(1)) to rs.getBytes(2).deserialize<SignedData<NodeInfo>>().verified(NodeInfo::class.java) }
    }.toMap()
}

/**
 * Listing view of a node_info row, without its signed payload.
 */
class NodeEntry(val hash: SecureHash, val legalName: String, val platformVersion: Int, val privateNetworkId: String?)

class PersistentNodeInfoStorage(private val database: ENMDatabase, override val ctx: LoggingContext) : ENMLoggable {
    /** Stores the node info in place of any earlier one of the same node. */
    fun putNodeInfo(signed: SignedData<NodeInfo>, nodeInfo: NodeInfo, privateNetworkId: String?): SecureHash {
        // The string form of the legal name is the key that makes a later publish by the same node
        // replace this row.
        val legalName = nodeInfo.legalName.toString()
        // The delete and the insert share one transaction, so the old row is removed and the new
        // one stored in a single commit.
        database.transaction {
            it.update("DELETE FROM node_info WHERE legal_name = ?", legalName)
            it.update("INSERT INTO node_info (hash, legal_name, signed, platform_version, private_network_id) VALUES (?, ?, ?, ?, ?)",
                    signed.hash.hex, legalName, signed.serialize().bytes, nodeInfo.platformVersion, privateNetworkId)
        }
        return signed.hash
    }

    /**
     * Null when no row has this hash, for example after the node republished and its old row was
     * deleted.
     */
    fun getSignedNodeInfo(hash: SecureHash): SignedData<NodeInfo>? = database.transaction {
        it.query("SELECT signed FROM node_info WHERE hash = ?", hash.hex) { rs -> rs.getBytes(1) }
    }.firstOrNull()?.deserialize()

    /**
     * Rows come back sorted by legal name.
     */
    fun getNodes(): List<NodeEntry> = database.transaction {
        it.query("SELECT hash, legal_name, platform_version, private_network_id FROM node_info ORDER BY legal_name") { rs ->
            NodeEntry(SecureHash(rs.getString(1)), rs.getString(2), rs.getInt(3), rs.getString(4))
        }
    }
}
