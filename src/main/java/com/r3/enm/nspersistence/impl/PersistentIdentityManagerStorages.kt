/*
 * Stores CSRs and their workflow state in the csr and workflow tables, linked by request id. Each
 * lookup runs its own transaction. Workflow lookups read the workflow rows first, then fetch each
 * CSR and drop rows that have none.
 */
package com.r3.enm.nspersistence.impl

import com.r3.corda.networkmanage.api.model.CertificateSigningRequest
import com.r3.corda.networkmanage.api.workflow.*
import com.r3.enm.nspersistence.*
import net.sylarel.core.crypto.*
import net.sylarel.core.identity.CordaX500Name
import net.sylarel.core.internal.hash
import org.bouncycastle.pkcs.PKCS10CertificationRequest
import java.security.cert.*
import java.sql.ResultSet
import java.util.UUID

class PersistentCertificateSigningRequestStorage(private val database: ENMDatabase) : CertificateSigningRequestStorage {
    /**
     * The where value goes into the SQL as a column name, so only fixed column names are passed
     * here.
     */
    private fun select(where: String, arg: String) = database.transaction {
        it.query("SELECT * FROM csr WHERE $where = ?", arg, row = ::toRequest)
    }

    private fun toRequest(rs: ResultSet) = CertificateSigningRequest(
            rs.getString("request_id"),
            CordaX500Name.parse(rs.getString("legal_name")),
            SecureHash(rs.getString("public_key_hash")),
            PKCS10CertificationRequest(rs.getBytes("request")),
            rs.getString("private_network_id"),
            rs.getString("signed_by"),
            rs.getBytes("cert_path")?.let { CertificateFactory.getInstance("X.509").generateCertPath(it.inputStream(), "PkiPath") })

    /**
     * request_id is the primary key, so at most one row matches.
     */
    override fun getRequest(requestId: String) = select("request_id", requestId).firstOrNull()

    /**
     * Names match on their string form, the same form saveRequest stores.
     */
    override fun getRequests(legalName: CordaX500Name) = select("legal_name", legalName.toString()).ifEmpty { null }

    override fun getRequests(publicKeyHash: SecureHash) = select("public_key_hash", publicKeyHash.hex).ifEmpty { null }

    override fun saveRequest(request: PKCS10CertificationRequest, privateNetworkId: String?): String {
        // A random UUID gives each call a new id, even when the same CSR is sent twice.
        val requestId = UUID.randomUUID().toString()
        val legalName = CordaX500Name.build(request.subject)
        // The key hash is stored as hex, matching the lookup by publicKeyHash.hex.
        val keyHash = Crypto.toSupportedPublicKey(request.subjectPublicKeyInfo).hash
        database.transaction {
            // signed_by and cert_path stay null until putCertificatePath fills them.
            it.update("INSERT INTO csr (request_id, legal_name, public_key_hash, request, private_network_id) VALUES (?, ?, ?, ?, ?)",
                    requestId, legalName.toString(), keyHash.hex, request.encoded, privateNetworkId)
        }
        return requestId
    }

    override fun putCertificatePath(requestId: String, certPath: CertPath, signedBy: String) {
        // An unknown id updates no row and raises no error.
        database.transaction { it.update("UPDATE csr SET cert_path = ?, signed_by = ? WHERE request_id = ?", certPath.getEncoded("PkiPath"), signedBy, requestId) }
    }
}

class PersistentCsrWorkflowStorage(private val database: ENMDatabase,
                                   private val csrStorage: CertificateSigningRequestStorage) : WorkflowStorage<CertificateSigningRequest> {
    private fun select(where: String, arg: String): Map<String, WorkflowRequest<CertificateSigningRequest>> = database.transaction {
        // Each row becomes the id paired with its status, modifiedBy and rejectionData before the
        // CSRs are fetched.
        it.query("SELECT * FROM workflow WHERE $where = ?", arg) { rs ->
            rs.getString("request_id") to Triple(RequestStatus.valueOf(rs.getString("status")), rs.getString("modified_by"), rs.getString("rejection_data"))
        }
    }.mapNotNull { (id, row) -> csrStorage.getRequest(id)?.let { id to WorkflowRequest(it, row.first, row.second, row.third) } }.toMap()

    override fun createRequest(requestId: String) {
        // New requests start as NEW; reusing an id violates the primary key, and the insert is
        // rolled back.
        database.transaction { it.update("INSERT INTO workflow (request_id, status) VALUES (?, ?)", requestId, RequestStatus.NEW.name) }
    }

    /**
     * The map holds at most one entry, keyed by this id.
     */
    override fun getRequest(requestId: String) = select("request_id", requestId)[requestId]

    override fun getRequestsByStatus(status: RequestStatus) = select("status", status.name)

    override fun changeRequestStatus(requestId: String, status: RequestStatus, modifiedBy: String?, rejectionData: String?) {
        database.transaction {
            // All three columns are written on every call; an unknown id changes nothing.
            it.update("UPDATE workflow SET status = ?, modified_by = ?, rejection_data = ? WHERE request_id = ?", status.name, modifiedBy, rejectionData, requestId)
        }
    }
}
