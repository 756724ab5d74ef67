/*
 * Runs the network map service on top of NetworkManagementServer, with three storages created
 * lazily over the shared database and all other components wired up when services is read. That
 * getter requires stored network parameters, optionally connects a revocation client, starts the
 * socket listener, optionally schedules local signing and a shell, optionally connects a doorman
 * client, and returns two REST handlers. Each started resource adds its close call to closeActions
 * so shutdown can release it. Because services is a computed getter, every read repeats this whole
 * setup.
 */
package com.r3.enm.services.networkmap

import com.r3.corda.networkmanage.common.signer.NetworkMapSigner
import com.r3.corda.networkmanage.common.signer.NetworkParametersSigner
import com.r3.corda.networkmanage.common.utils.scheduleRetryingTask
import com.r3.corda.networkmanage.doorman.DebugCmdLineOptions
import com.r3.corda.networkmanage.doorman.NetworkManagementServer
import com.r3.corda.networkmanage.doorman.PrivateNetworkManager
import com.r3.corda.networkmanage.tools.shell.startShell
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.runtime.RuntimeNetworkMapConfig
import com.r3.enm.nslocalsigner.getSigner
import com.r3.enm.nspersistence.NetworkManagementSchemaServices
import com.r3.enm.nspersistence.impl.PersistentNetworkMapStorage
import com.r3.enm.nspersistence.impl.PersistentNodeInfoStorage
import com.r3.enm.nspersistence.impl.PersistentPrivateNetworkStorage
import com.r3.enm.nspersistence.migration.MigrationType
import com.r3.enm.nsrepository.NetworkMapBuilder
import com.r3.enm.nsrepository.NetworkParametersRetriever
import com.r3.enm.nsrepository.NodeInfoRetriever
import com.r3.enm.nsrepository.local.LocalNetworkMapRepository
import com.r3.enm.nsutils.nsNetty
import com.r3.enm.nswebservice.ENMRestHandler
import com.r3.enm.services.networkmap.healthcheck.NetworkMapClientHealthChecker
import com.r3.enm.services.networkmap.protocol.server.NetworkMapSocketServer
import com.r3.enm.services.networkmap.shell.NetworkMapShellCommands
import com.r3.enm.services.networkmap.shell.NetworkMapShellCommandsImpl
import com.r3.enm.services.networkmap.webservice.NetworkMapRESTProtocol
import com.r3.enm.services.networkmap.webservice.NetworkMapRESTUserProtocol
import com.r3.enm.servicesclients.identitymanager.IdentityManagerServiceClient
import com.r3.enm.servicesclients.revocation.RevocationServiceClient
import io.netty.util.concurrent.Future
import io.netty.util.concurrent.GenericFutureListener

/**
 * Supplies the migration type, schemas and REST handlers that the base server needs for the
 * network map role.
 */
class NetworkMapService(override val config: RuntimeNetworkMapConfig,
                        cmdLineParams: DebugCmdLineOptions, loggingContext: LoggingContext
) : NetworkManagementServer(cmdLineParams, loggingContext) {

    override val migrationType: MigrationType = MigrationType.NETWORK_MAP

    override val schemas: Set<NetworkManagementSchemaServices.NetworkMapSchemaV1> = mutableSetOf(NetworkManagementSchemaServices.NetworkMapSchemaV1)

    /**
     * Lazy creation defers use of database and ctx until first access, so the base class must have
     * them ready by then; each storage gets its own Persistence sub-context.
     */
    private val networkMapStorage: PersistentNetworkMapStorage by lazy {
        PersistentNetworkMapStorage(database, ctx.subContext("Persistence"))
    }
    private val nodeInfoStorage: PersistentNodeInfoStorage by lazy {
        PersistentNodeInfoStorage(database, ctx.subContext("Persistence"))
    }
    private val pnmStorage: PersistentPrivateNetworkStorage by lazy {
        PersistentPrivateNetworkStorage(database, ctx.subContext("Persistence"))
    }

    /**
     * @return the list of handlers to be injected into the web server specifically for this service
     */
    override val services: List<ENMRestHandler>
        get() {
            // Prefers the current parameters and falls back to the latest stored ones, so a fresh
            // network whose parameters are not yet current can still start.
            val currentNetworkParameters = networkMapStorage.currentNetworkParameters ?: networkMapStorage.latestNetworkParameters
            // With neither set present this throws IllegalArgumentException, which aborts building
            // the handlers before anything is started.
            val currentParameters = requireNotNull(currentNetworkParameters?.networkParameters) {
                """No network parameters were found. Please upload initial network parameters before starting network map service.
Consult documentation on network parameters updating process"""
            }
            opsLogger.info("""Starting Network Map web service with minimum platform version
                |[${config.versionInfoValidation.minimumPlatformVersion}],
                |newPKIOnly [${config.versionInfoValidation.newPKIOnly}]
                |network parameters: $currentParameters,
                |and the EZM listening service on port: ${config.enmListener.port}""".trimMargin())
            // The client stays null when revocation checking is off; it is then passed as null to
            // the retriever and to both signing repositories.
            val revocationClient = if (config.checkRevocation) {
                // Enabling checkRevocation without a revocation section fails here.
                val revocationConfig = requireNotNull(config.revocation)
                val revocationClient = RevocationServiceClient(
                        revocationConfig.host,
                        revocationConfig.port,
                        revocationConfig.nsNetty(true),
                        ctx)
                // Releases the client when the initial connection attempt fails
                revocationClient.connect()?.addListener(GenericFutureListener<Future<in Void>> { if (!it.isSuccess) revocationClient.close() })
                // Registered for shutdown whether or not the first connect succeeded.
                closeActions += { revocationClient.close() }
                revocationClient
            } else {
                null
            }
            // The same retriever is shared by the socket server and the map builder.
            val nodeInfoRetriever = NodeInfoRetriever(networkMapStorage, revocationClient, ctx)
            val enmServer = NetworkMapSocketServer(
                    config.enmListener.port,
                    networkMapStorage,
                    nodeInfoRetriever,
                    NetworkParametersRetriever(networkMapStorage, ctx),
                    NetworkMapBuilder(networkMapStorage, nodeInfoRetriever, ctx),
                    ctx,
                    config.enmListener.nsNetty())
            // Started before the signer and shell, and its close is queued right away so a later
            // failure in this getter still leaves it registered.
            enmServer.start()
            closeActions += { enmServer.close() }
            val localSignerConfig = config.localSigner
            if (localSignerConfig != null) {
                // Each signer gets its own child context and its own repository over the same
                // storage, so the two signing steps do not share repository state.
                val paramSignerCtx = ctx.childContext(customTag = "net-param-signer")
                val paramSignerThreadSafeRepository = LocalNetworkMapRepository(networkMapStorage, revocationClient, paramSignerCtx)
                val mapSignerCtx = ctx.childContext(customTag = "net-map-signer")
                val mapSignerThreadSafeRepository = LocalNetworkMapRepository(networkMapStorage, revocationClient, mapSignerCtx)
                val signer = getSigner(localSignerConfig, ctx)
                val paramSigner =  NetworkParametersSigner(paramSignerThreadSafeRepository, signer, paramSignerCtx)
                val mapSigner = NetworkMapSigner(mapSignerThreadSafeRepository, signer, mapSignerCtx)
                // Runs the block every signInterval under the given timeout; the task name and the
                // context are handed to the scheduler with it.
                val retryingTask = scheduleRetryingTask(
                        "sign Network Parameters and Map",
                        localSignerConfig.signInterval,
                        localSignerConfig.timeout,
                        ctx,
                        16) {
                    // Parameters are signed before the map in each run, and a null result means
                    // there is nothing pending, so that step is skipped.
                    paramSignerThreadSafeRepository.latestUnsignedNetworkParameters?.let { paramSigner.signAndPersist(it) }
                    mapSignerThreadSafeRepository.latestUnsignedNetworkMap?.let { mapSigner.signAndPersist(it) }
                }
                closeActions += { retryingTask.close() }
            }
            if (config.shouldStartShell()) {
                // The shell commands get a callback that calls this server's close, and whatever
                // startShell returns is queued for shutdown.
                closeActions += startShell(config.shell,
                        NetworkMapShellCommandsImpl(networkMapStorage, nodeInfoStorage, PrivateNetworkManager.fromConfig(config, ctx), NetworkMapClientHealthChecker.fromConfig(config, ctx), ctx) { close() },
                        NetworkMapShellCommands::class.java, ctx)
            }
            // Declared without a value so that each branch assigns it exactly once.
            val doormanClient: IdentityManagerServiceClient?
            if (config.privateNetworkAutoEnrolment) {
                // Turning on auto-enrolment without an identityManager section fails here.
                val identityManagerCfg = requireNotNull(config.identityManager) { "Doorman location must be configured" }
                doormanClient = IdentityManagerServiceClient(
                        identityManagerCfg.host,
                        identityManagerCfg.port,
                        identityManagerCfg.nsNetty(true),
                        ctx)
                // This listener only logs the outcome; unlike the revocation client, a failed
                // first connect does not close the client.
                doormanClient.connect()?.addListener(object : GenericFutureListener<Future<in Void>> {
                    override fun operationComplete(result: Future<in Void>) {
                        opsLogger.info("Doorman Service Client - Initial Connection Status:\"${result.isSuccess}\"")
                    }
                })
                closeActions += { doormanClient.close() }
            } else {
                doormanClient = null
            }
            // Receives a null doorman client when auto-enrolment is off.
            val privateNetworkValidator = NodeInfoPublisher(
                    privateNetworkStorage = pnmStorage,
                    nodeInfoStorage = nodeInfoStorage,
                    identityManagerServiceClient = doormanClient,
                    ctx = ctx)
            // The first handler gets the validator and the full config; the second handler works
            // without the validator.
            return listOf(
                    NetworkMapRESTProtocol(nodeInfoStorage, networkMapStorage, config, privateNetworkValidator, ctx),
                    NetworkMapRESTUserProtocol(nodeInfoStorage, networkMapStorage, config, ctx))
        }
}
