/*
 * Runs the identity manager, which takes certificate signing requests over HTTP, passes them
 * through a plug-in workflow, and answers socket lookups of a request by public key hash. main
 * loads the config, builds the plug-in from the workflow section and starts the service. The
 * workflow is created lazily from the server's database on first use. Every HTTP call first
 * processes new requests, so plug-in decisions reach storage only when some client calls. Reading
 * services starts the socket listener and registers its close with the server's close actions.
 */
package com.r3.enm.services.identitymanager

import com.r3.corda.networkmanage.api.model.*
import com.r3.corda.networkmanage.api.workflow.WorkflowPlugin
import com.r3.corda.networkmanage.doorman.*
import com.r3.enm.core.sockets.NSSocketMessage
import com.r3.enm.core.sockets.server.NSNettyServer
import com.r3.enm.corewrapper.sockets.logging.NSNettyLogWrapper
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.*
import com.r3.enm.nsconfig.runtime.*
import com.r3.enm.nsconfig.runtime.enmdb.RuntimeENMDBConfig
import com.r3.enm.nsconfig.user.UserWorkflowConfig
import com.r3.enm.nspersistence.NetworkManagementSchemaServices
import com.r3.enm.nspersistence.impl.*
import com.r3.enm.nspersistence.migration.MigrationType
import com.r3.enm.nsutils.nsNetty
import com.r3.enm.nswebservice.*
import com.r3.enm.services.identitymanager.workflow.InternalCsrWorkflow
import com.r3.enm.servicesapi.*
import com.typesafe.config.Config
import net.sylarel.core.internal.uncheckedCast
import net.sylarel.core.utilities.NetworkHostAndPort
import org.bouncycastle.pkcs.PKCS10CertificationRequest

/** The plug-in class has a constructor taking the plug-in's config section. */
class UserCsrWorkflowConfig(override val pluginClass: String, override val config: Config?) :
        UserWorkflowConfig<WorkflowPlugin<CertificateSigningRequest>>(pluginClass, config) {
    /**
     * When the lambda runs, it loads the named class and calls its one-argument Config
     * constructor, passing null when the workflow config section is absent; a missing class or
     * constructor throws at that point.
     */
    override val instantiate = {
        uncheckedCast<Any, WorkflowPlugin<CertificateSigningRequest>>(Class.forName(pluginClass).getConstructor(Config::class.java).newInstance(config))
    }
}

/**
 * Adds the socket listener settings and the already built plug-in to the shared service settings.
 */
class RuntimeIdentityManagerConfig(address: NetworkHostAndPort,
                                   database: RuntimeENMDBConfig,
                                   shell: RuntimeShellConfig,
                                   val enmListener: RuntimeSocketConfig,
                                   val workflowPlugin: WorkflowPlugin<CertificateSigningRequest>) : RuntimeServiceConfig(address, database, shell)

class IdentityManagerService(override val config: RuntimeIdentityManagerConfig,
                             cmdLineParams: DebugCmdLineOptions, loggingContext: LoggingContext
) : NetworkManagementServer(cmdLineParams, loggingContext) {
    override val migrationType = MigrationType.IDENTITY_MANAGER
    override val schemas = setOf(NetworkManagementSchemaServices.IdentityManagerSchemaV1)

    /**
     * A single CSR storage instance is shared by the workflow storage and the workflow itself.
     */
    val workflow: InternalCsrWorkflow by lazy {
        val csrStorage = PersistentCertificateSigningRequestStorage(database)
        InternalCsrWorkflow(PersistentCsrWorkflowStorage(database, csrStorage), PersistentPrivateNetworkStorage(database, ctx.subContext("Persistence")),
                csrStorage, config.workflowPlugin, ctx)
    }

    override val services: List<ENMRestHandler>
        get() {
            // Answers pings and CSR lookups; a lookup with no matching request replies with both
            // fields null, and any other message throws.
            val listener = object : NSNettyServer(config.enmListener.port, ::readENMServiceMessage,
                    NSNettyLogWrapper(ctx, "Identity Manager Listener"), config.enmListener.nsNetty()) {
                override fun respond(request: NSSocketMessage<*>): NSSocketMessage<*> = when (request) {
                    is ENMPingMessage -> ENMPingResponse()
                    is CsrLookupMessage -> {
                        val csr = workflow.getRequest(request.publicKeyHash)
                        CsrLookupResponse(csr?.requestId, csr?.privateNetworkId)
                    }
                    else -> throw IllegalArgumentException("Not a request: $request")
                }
            }
            listener.start()
            // The listener is closed together with the server's other close actions.
            closeActions += { listener.close() }
            return listOf(object : ENMRestHandler("/certificate-signing-request") {
                override fun respond(method: String, subPath: String, query: Map<String, String>, body: ByteArray): ENMResponse {
                    // A POST to the bare path parses the body as a DER-encoded PKCS#10 request and
                    // takes an optional privateNetworkId query parameter. It replies with the new
                    // request id; a body that fails to parse becomes a 400 through the base
                    // handler.
                    if (method == "POST" && subPath.isEmpty()) {
                        val requestId = workflow.createRequest(CertificateSigningRequestSubmission(PKCS10CertificationRequest(body), query["privateNetworkId"]))
                        // Processing straight away lets a plug-in that decides synchronously have
                        // its decision stored before the client polls.
                        workflow.processRequests()
                        return ENMResponse(200, requestId)
                    }
                    // Any other call, whatever its method, is a status query for the request id in
                    // subPath. Requests are processed first so the answer reflects the latest
                    // decisions; an untouched request reads like "NEW by nobody".
                    workflow.processRequests()
                    val request = workflow.getWorkflowRequest(subPath) ?: return ENMResponse(404, "No request $subPath")
                    return ENMResponse(200, "${request.status} by ${request.modifiedBy ?: "nobody"}" + (request.rejectionData?.let { ": $it" } ?: ""))
                }
            })
        }
}

fun main(args: Array<String>) {
    val ctx = LoggingContext("identity-manager")
    val options = DebugCmdLineOptions.parse(args)
    val config = loadConfig(options.configFile, ctx) {
        RuntimeIdentityManagerConfig(it.address(), it.database(), it.shell(), it.socket("enmListener", ctx),
                UserCsrWorkflowConfig(it.getString("workflow.pluginClass"), if (it.hasPath("workflow.config")) it.getConfig("workflow.config") else null)
                        .validated("workflow", ctx))
    }
    // Runs with the loaded config; the start call happens only after the config and plug-in have
    // been built without errors.
    IdentityManagerService(config, options, ctx).start()
}
