/*
 * Connects to an i-PRO VideoInsight VMS through VideoInsightApiClient, keeps its user token alive
 * and, on each poll, mirrors the server's camera list into Camera children of the VMS and records
 * each camera's comm and movie state. run must store the driver config before handing off to the
 * base class, because the other methods read it. VideoInsightVMSExt carries per-VMS state:
 * lastApiSuccessMs is set after every successful API call and lets doMaintainConnect skip token
 * validation, and statusWarningLogged limits status-failure warnings. pollDevState lists cameras,
 * optionally fetches statuses, then syncs and reports inside one database transaction.
 */
package z9.drivers.video.ipro

import java.io.IOException
import java.util.Date
import java.util.UUID
import org.apache.logging.log4j.Logger
import org.hibernate.Session
import z9.config.video.VideoInsightDriverConfig
import z9.daemon.Z9DaemonGlobals
import z9.db.DbFacade
import z9.db.EvtBuilder
import z9.db.devstatedelta.ActivityStateDelta
import z9.db.devstatedelta.CommStateDelta
import z9.drivers.video.VideoDriverBase
import z9.license.LicenseException
import z9.license.LicenseFacade
import z9.license.Quantifiable
import z9.meta.ObjectModel
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.dev.DevMod
import z9.om.dev.DevModRestriction
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.om.dev.state.ActivityState
import z9.om.dev.state.CommState
import z9.om.dev.state.DevAspect
import z9.om.dev.types.Camera
import z9.om.dev.types.VMS
import z9.util.NullSafe
import z9.util.UnobfuscatedLoggerFactory
import z9.validation.HeadlessValidationMgr

/**
 * Video driver for i-PRO VideoInsight.
 *
 * <p>{@link #initVMSState} creates the {@link VideoInsightApiClient}. Poll cycle:
 * <ol>
 *   <li>{@link #doMaintainConnect(VMSState)} — validates the user token unless an API call
 *       succeeded within the poll interval.</li>
 *   <li>{@link #pollDevState(VMSState)} — lists the cameras, fetches the per-server camera
 *       statuses when status reporting is enabled, syncs camera children when enabled,
 *       and reports camera-aspect DevState changes.</li>
 * </ol>
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class VideoInsightDriver : VideoDriverBase<VideoInsightApiClient, VideoInsightVMSExt>(
    PLATFORM,
    NAME,
    REQUIRED_VMS_DEV_MODS,
    logger
) {
    companion object {
        @JvmField val PLATFORM: DevPlatform = DevPlatform.VIDEO_IPRO

        private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(
            VideoInsightDriver::class.java, "z9.drivers.video.ipro", "VideoInsightDriver"
        )

        const val NAME = "i-PRO VideoInsight Video Driver"

        @JvmField val REQUIRED_VMS_DEV_MODS = DevModRestriction(DevMod.VMS_IPRO_VIDEOINSIGHT)

        @JvmField val EXTERNAL_ID_PREFIX: String = DevPlatform.VIDEO_IPRO.externalIdPrefix

        /** Certificate-validation setting of the running driver config. */
        @Volatile
        @JvmStatic
        var activeValidateCert: Boolean = false

        /**
         * Decimal string of the camera ID, e.g. 42 becomes "42"; syncDevs and reportDevState both
         * key cameras by this value, so the two must stay in step.
         */
        @JvmStatic
        fun toExternalId(cameraId: Long): String = cameraId.toString()

        /**
         * Name-based UUID from "ipro:<vmsUnid>:<cameraId>", so the same VMS and camera always
         * yield the same UUID, while equal camera IDs on different VMS records yield different
         * ones.
         */
        @JvmStatic
        fun toCameraUuid(vmsUnid: Int, cameraId: Long): String =
            UUID.nameUUIDFromBytes("ipro:$vmsUnid:$cameraId".toByteArray(Charsets.US_ASCII)).toString()
    }

    /**
     * Assigned only in run; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var driverConfig: VideoInsightDriverConfig

    /**
     * Falls back to 5000 ms when unset; the same value is the keepalive window in
     * doMaintainConnect.
     */
    override fun getDevStatePollIntervalMs(): Int = driverConfig.devStatePollInterval ?: 5000

    @Throws(Exception::class)
    override fun run(daemonGlobals: Z9DaemonGlobals, threadGroup: ThreadGroup) {
        driverConfig = daemonGlobals.daemonConfig.videoDriverConfigs.videoInsightDriverConfig
        // Kept in the companion and marked volatile so code on other threads reads the current
        // setting without holding a driver instance.
        activeValidateCert = driverConfig.isValidateCert
        logger.info("VideoInsight driver config: autoSyncCameras=${driverConfig.isAutoSyncCameras}" +
                ", devStatePollInterval=${driverConfig.devStatePollInterval}" +
                ", reportCameraStatus=${driverConfig.isReportCameraStatus}" +
                ", validateCert=${driverConfig.isValidateCert}" +
                ", tokenLifetimeMinutes=${driverConfig.tokenLifetimeMinutes}")
        super.run(daemonGlobals, threadGroup)
    }

    /**
     * Rejects a missing or blank username, password or address with IllegalArgumentException
     * before any client is built.
     */
    override fun initVMSState(vmsState: VMSState, session: Session) {
        val username = vmsState.vmsUsername
        require(!username.isNullOrBlank()) { "Missing VideoInsight username (VMS username)" }
        val password = vmsState.vmsPassword
        require(!password.isNullOrBlank()) { "Missing VideoInsight password (VMS password)" }
        require(!NullSafe.isNullOrBlank(vmsState.vmsAddress)) { "Missing VideoInsight server address (VMS address)" }

        val baseUrl = VideoInsightApiClient.buildBaseUrl(
            vmsState.vmsAddress,
            vmsState.vmsPort,
            vmsState.vmsCommType
        )

        logger.info(vmsState.logPrefix + "Creating API client: baseUrl=$baseUrl, username=$username")
        // Config value wins; the client's default applies only when the config leaves it null.
        val tokenLifetimeMinutes = driverConfig.tokenLifetimeMinutes ?: VideoInsightApiClient.DEFAULT_TOKEN_LIFETIME_MINUTES
        vmsState.api = VideoInsightApiClient(
            baseUrl,
            username,
            password,
            tokenLifetimeMinutes,
            VideoInsightApiClient.sharedClient(driverConfig.isValidateCert)
        )
        // A new ext replaces any earlier one, so the keepalive timestamp and warning flag start
        // over for this VMS state.
        vmsState.ext = VideoInsightVMSExt()
    }

    override fun doConnect(vmsState: VMSState) {
        // Expects initVMSState to have set api; marking success here lets the first keepalive
        // within one interval skip validation.
        vmsState.api!!.authenticate()
        markApiSuccess(vmsState)
    }

    override fun doMaintainConnect(vmsState: VMSState) {
        val ext = vmsState.ext
        // With the 5000 ms default, a success 3000 ms ago returns at once, while one 6000 ms ago
        // forces a token check; with no ext the token is always checked.
        if (ext != null && System.currentTimeMillis() - ext.lastApiSuccessMs < getDevStatePollIntervalMs()) {
            // A successful API call within the poll interval serves as the keepalive
            return
        }
        if (!vmsState.api!!.validateToken()) {
            // A rejected token is reported by throwing rather than returning, so the caller sees
            // it as a connection failure.
            throw IOException("VideoInsight user token rejected")
        }
        markApiSuccess(vmsState)
    }

    private fun markApiSuccess(vmsState: VMSState) {
        // Does nothing when ext is null.
        vmsState.ext?.let { it.lastApiSuccessMs = System.currentTimeMillis() }
    }

    override fun pollDevState(vmsState: VMSState) {
        val api = vmsState.api!!
        // If listing fails, the exception propagates before any session is opened and the success
        // time stays unchanged.
        val cameras = api.listCameras()
        markApiSuccess(vmsState)
        // An empty map makes reportDevState rely on each camera's online hint or assume online.
        val statusByCameraId = if (driverConfig.isReportCameraStatus) fetchStatuses(vmsState, api, cameras) else emptyMap()

        // Sync and report share one session and transaction, so their changes commit together; the
        // finally block closes the session even when a step throws and the commit is skipped.
        val session = dbFacade.openSession()
        try {
            DbFacade.beginTransactionIfNotActive(session)
            val vms = session.load(VMS::class.java, vmsState.vmsUnid)
            session.setReadOnly(vms, true)
            if (driverConfig.isAutoSyncCameras) {
                // Syncing first means cameras inserted in this poll get a state in the same poll,
                // and deleted ones are already gone from physicalChildren.
                syncDevs(vmsState, vms, cameras, session)
            }
            reportDevState(vmsState, vms, cameras, statusByCameraId, session)
            DbFacade.flushAndCommit(session)
        } finally {
            dbFacade.closeSession(session)
        }
    }

    /**
     * Makes one status call per distinct serverID, e.g. cameras on servers 1, 1 and 2 give two
     * calls; cameras without a serverID add no call. A later status with the same cameraID
     * overwrites an earlier one.
     */
    private fun fetchStatuses(
        vmsState: VMSState,
        api: VideoInsightApiClient,
        cameras: List<VideoInsightApiClient.VideoInsightCamera>
    ): Map<Long, VideoInsightApiClient.CameraStatus> {
        val result = HashMap<Long, VideoInsightApiClient.CameraStatus>()
        for (serverId in cameras.mapNotNull { it.serverID }.toSet()) {
            try {
                for (status in api.getServerCameraStatuses(serverId)) {
                    // Statuses without a cameraID cannot be matched and are dropped.
                    val id = status.cameraID ?: continue
                    result[id] = status
                }
            } catch (e: Exception) {
                // A failed status fetch does not fail the poll; only the first
                // failure per VMS is logged as a warning.
                val ext = vmsState.ext
                // Once set on this ext, the flag sends later failures to debug logging only.
                if (ext != null && !ext.statusWarningLogged) {
                    ext.statusWarningLogged = true
                    logger.warn(vmsState.logPrefix + "Camera status unavailable for serverID=$serverId" +
                        "; reporting listed cameras as online: $e")
                } else if (logger.isDebugEnabled) {
                    logger.debug(vmsState.logPrefix + "Camera status unavailable for serverID=$serverId: $e")
                }
            }
        }
        return result
    }

    /**
     * Logs out when a client exists, then clears device-state records under the VMS. With a
     * caller's session it works inside that transaction and does not commit; without one it opens,
     * commits and closes its own session and only logs any exception.
     */
    override fun onVMSStateRemoved(vmsState: VMSState, session: Session?) {
        vmsState.api?.logout()
        val db = dbFacade ?: return
        if (session != null) {
            // Session.get returns null for a missing row, so a VMS already deleted ends the method
            // quietly.
            val vms = session[VMS::class.java, vmsState.vmsUnid] ?: return
            db.clearDevStateRecordsWithDescendants(session, vms)
        } else {
            try {
                val s = db.openSession()
                try {
                    DbFacade.beginTransactionIfNotActive(s)
                    val vms = s[VMS::class.java, vmsState.vmsUnid]
                    if (vms != null) {
                        db.clearDevStateRecordsWithDescendants(s, vms)
                    }
                    DbFacade.flushAndCommit(s)
                } finally {
                    db.closeSession(s)
                }
            } catch (e: Exception) {
                logger.warn(vmsState.logPrefix + "onVMSStateRemoved: $e", e)
            }
        }
    }

    private fun syncDevs(
        vmsState: VMSState,
        vms: VMS,
        viCameras: List<VideoInsightApiClient.VideoInsightCamera>,
        session: Session
    ) {
        // Turns on headless validation before camera entities are created or changed.
        HeadlessValidationMgr.setHeadless(true)

        // Only camera children with an externalId are considered, so cameras without one are never
        // updated or deleted here.
        val existingCamerasByExternalId = HashMap<String, Camera>()
        for (dev in vms.physicalChildren) {
            if (dev.externalId != null && dev.devType == DevType.CAMERA) {
                existingCamerasByExternalId[dev.externalId] = ObjectModel.proxySafeCast(dev, Camera::class.java)
            }
        }

        // Counts Camera rows through the session with no filter on this VMS.
        val countCameraBefore = dbFacade.rowCount(session, Camera::class.java).toInt()
        var countCameraAfter = countCameraBefore
        // Starts at 0 so that a LicenseException leaves no room to insert; a null from verify
        // means no limit is applied.
        var maxCountCamera: Int? = 0
        try {
            maxCountCamera = LicenseFacade.verify(Quantifiable.CAMERA, true)
        } catch (e: LicenseException) {
            if (logger.isTraceEnabled) logger.trace(vmsState.logPrefix + e, e)
        }

        val toInsert = ArrayList<Camera>()
        val toUpdate = ArrayList<Camera>()
        val toDelete = ArrayList<Camera>()
        val currentExternalIds = HashSet<String>()

        // Cameras missing an ID or name are skipped and never added to currentExternalIds, so an
        // existing camera whose name turns blank is deleted below.
        for (viCamera in viCameras) {
            val cameraId = viCamera.cameraID
            if (cameraId == null) {
                logger.warn(vmsState.logPrefix + "Null cameraID, skipping: $viCamera")
                continue
            }
            if (NullSafe.isNullOrBlank(viCamera.cameraName)) {
                logger.warn(vmsState.logPrefix + "Null/blank cameraName, skipping: $viCamera")
                continue
            }
            val externalId = toExternalId(cameraId)
            val name = viCamera.cameraName!!
            currentExternalIds.add(externalId)

            val existing = existingCamerasByExternalId[externalId]
            if (existing != null) {
                // Only the name is compared; a changed IP address is not copied onto an existing
                // camera.
                if (!NullSafe.equals(existing.name, name)) {
                    logger.info(vmsState.logPrefix + "Updated camera: $viCamera")
                    existing.name = name
                    toUpdate.add(existing)
                } else {
                    if (logger.isTraceEnabled) {
                        logger.trace(vmsState.logPrefix + "Existing unchanged camera: $viCamera")
                    }
                }
            } else {
                logger.info(vmsState.logPrefix + "New camera: $viCamera")
                val newCamera = Camera()
                val now = Date()
                newCamera.created = now
                newCamera.lastModified = now
                newCamera.enabled = true
                newCamera.name = name
                // A camera without an IP address is stored with an empty address.
                newCamera.address = viCamera.ipAddress ?: ""
                newCamera.externalId = externalId
                newCamera.uuid = toCameraUuid(vms.unid.toInt(), cameraId)
                newCamera.devMod = null
                newCamera.physicalParent = vms
                newCamera.node = vms.node
                newCamera.partition = vms.partition
                newCamera.account = vms.account
                newCamera.devPlatform = PLATFORM
                DbFacade.setDevPlatformAuto(newCamera)
                toInsert.add(newCamera)
            }
        }

        // Second pass: any known camera not in the current listing is marked for deletion.
        for (dev in vms.physicalChildren) {
            if (dev.externalId != null && dev.devType == DevType.CAMERA) {
                if (!currentExternalIds.contains(dev.externalId)) {
                    if (logger.isDebugEnabled) {
                        logger.debug(vmsState.logPrefix + "Deleted camera: name=${dev.name} uid=${dev.externalId}")
                    }
                    toDelete.add(ObjectModel.proxySafeCast(dev, Camera::class.java))
                }
            }
        }

        for (camera in toUpdate) {
            // A null version becomes 0; otherwise it goes up by one, e.g. 3 becomes 4.
            camera.version = camera.version?.let { it + 1 } ?: 0
            session.update(camera)
        }
        if (logger.isTraceEnabled) logger.trace(vmsState.logPrefix + "Updated cameras: ${toUpdate.size}")

        // Deletes run before inserts, so freed license slots can be reused in the same sync: with
        // a limit of 10, 10 before and one deletion, one insert is allowed.
        for (camera in toDelete) {
            dbFacade.deleteDevStateRecordsWithDescendants(session, camera)
            DbFacade.clearSyncStateWithDescendants(session, camera)
            vms.physicalChildren.remove(camera)
            session.delete(camera)
            --countCameraAfter
        }
        if (logger.isTraceEnabled) logger.trace(vmsState.logPrefix + "Deleted cameras: ${toDelete.size}")

        for (camera in toInsert) {
            // Stops at the first camera over the limit; the rest are not saved and, still absent
            // from physicalChildren, come up as new again on the next sync.
            if (maxCountCamera != null && countCameraAfter >= maxCountCamera) {
                logger.warn(vmsState.logPrefix + "Camera license limit reached (" + maxCountCamera +
                        "), not inserting: " + camera.name)
                break
            }
            vms.physicalChildren.add(camera)
            session.save(camera)
            ++countCameraAfter
        }
        if (logger.isTraceEnabled) logger.trace(vmsState.logPrefix + "Inserted cameras: ${toInsert.size}")
    }

    private fun reportDevState(
        vmsState: VMSState,
        vms: VMS,
        viCameras: List<VideoInsightApiClient.VideoInsightCamera>,
        statusByCameraId: Map<Long, VideoInsightApiClient.CameraStatus>,
        session: Session
    ) {
        // Cameras without an ID cannot be matched to a child and are left out of the lookup.
        val viCameraByExternalId = HashMap<String, VideoInsightApiClient.VideoInsightCamera>()
        for (c in viCameras) {
            c.cameraID?.let { viCameraByExternalId[toExternalId(it)] = c }
        }

        for (dev in vms.physicalChildren) {
            if (dev.devType != DevType.CAMERA || dev.externalId == null) continue
            val viCamera = viCameraByExternalId[dev.externalId]
            val childLogPrefix = vmsState.logPrefix + "[" + dev.name + "] "
            val status = viCamera?.cameraID?.let { statusByCameraId[it] }
            // Precedence: a camera missing from the listing is offline; otherwise the fetched
            // status decides, then the camera's own hint, else online.
            val online = when {
                viCamera == null -> false
                status?.isOnline != null -> status.isOnline!!
                viCamera.cameraOnlineHint() != null -> viCamera.cameraOnlineHint()!!
                else -> {
                    // Neither a status nor an online hint is available:
                    // assume listed cameras are online.
                    true
                }
            }
            val commState = if (online) CommState.ONLINE else CommState.OFFLINE
            // Recording counts only from a fetched status and only while online; the hint never
            // makes a camera active.
            val movieState = if (online && status?.isRecording == true)
                ActivityState.ACTIVE
            else
                ActivityState.INACTIVE

            if (logger.isTraceEnabled) {
                logger.trace("${childLogPrefix}status=$status commState=$commState movieState=$movieState")
            }

            // Both aspects are passed to the database facade on every poll for every matched
            // camera child, with the camera event code derived from the comm state.
            dbFacade.changeDevAspectState(
                childLogPrefix, session, dev,
                CommStateDelta(
                    commState,
                    EvtBuilder(DbFacade.commStateToCameraEvtCode(commState))
                )
            )
            dbFacade.changeDevAspectState(
                childLogPrefix, session, dev,
                ActivityStateDelta(DevAspect.MOVIE, movieState)
            )
        }
    }
}
