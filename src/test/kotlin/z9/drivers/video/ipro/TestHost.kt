/*
 * Builds the database state the driver reads and runs the driver the way the daemon would. The
 * constructor commits one VMS made by the dev-creation template, pointed at localhost over HTTP,
 * plus one camera dev per id with that id as its external id. vmsUnid is the only link kept to
 * them; cameras and setVmsEnabled each open their own session to read or change that data.
 * runDriver hands the driver the same DbFacade, so the driver and the test see each other's
 * commits. eventually lets tests wait for the driver's asynchronous writes.
 */
package z9.drivers.video.ipro

import org.hibernate.Session
import z9.config.video.VideoInsightDriverConfig
import z9.daemon.Z9DaemonGlobals
import z9.db.DbFacade
import z9.om.Node
import z9.om.api.DevCreationTemplateType
import z9.om.dev.Dev
import z9.om.dev.DevType
import z9.om.dev.state.DevAspect
import z9.om.dev.types.Camera
import z9.om.dev.types.VMS
import z9.om.dev.types.VMSCommType

/**
 * Test helper doing the host's part: an H2 database with a VMS made by the dev-creation template
 * for the simulator on [port], and a camera dev under it for each of [cameraIds].
 */
class TestHost(port: Int, password: String?, vararg cameraIds: Long) {
	val db = DbFacade()
	val vmsUnid: Long

	init {
		db.openSession().use { session ->
			val (node, parent) = beginWithNodeAndParent(session)
			val factory = DevCreationTemplateData_VMS_IPRO_VIDEOINSIGHT.Factory()
			val params = factory.createDevCreationTemplateParams(DevCreationTemplateType.VMS_IPRO_VIDEOINSIGHT)
			params.setAddress("localhost")
			params.port = port
			// HTTP is fixed because tests pass in the simulator's plain port.
			params.vmsCommType = VMSCommType.HTTP
			params.setUsername("admin")
			// A null password is passed through as given; the driver tests use it for a VMS that
			// must not connect.
			params.setPassword(password)
			val vms = factory.createTemplateData(null, "en", params, emptyList())
				.generateData(session, node, parent, null).devs[0] as VMS
			session.persist(vms)
			for (id in cameraIds) {
				val camera = Camera()
				camera.name = "Camera $id"
				camera.externalId = "$id"
				camera.physicalParent = vms
				// The camera is linked on both sides, so the VMS's child list is correct in this
				// session as well as in later loads.
				vms.physicalChildren.add(camera)
				session.persist(camera)
			}
			DbFacade.flushAndCommit(session)
			// The id is read after the commit, when it is set.
			vmsUnid = vms.unid
		}
	}

	/** Each camera dev under the VMS by external id: its name, recorded comm state and movie state. */
	fun cameras(): Map<String, Triple<String, String?, String?>> = db.openSession().use { session ->
		session.get(VMS::class.java, vmsUnid).physicalChildren.associate {
			// A camera with no recorded state gives null in that slot; the driver tests expect
			// (name, null, null) for a VMS that never connected or was disabled.
			it.externalId to Triple(it.name, db.getDevState(session, it.unid, DevAspect.COMM), db.getDevState(session, it.unid, DevAspect.MOVIE))
		}
	}

	fun setVmsEnabled(enabled: Boolean) = db.openSession().use { session ->
		DbFacade.beginTransactionIfNotActive(session)
		// The VMS is managed by this session, so the flush writes the changed flag without any
		// further call.
		session.get(VMS::class.java, vmsUnid).enabled = enabled
		DbFacade.flushAndCommit(session)
	}

	/** Runs the driver as the daemon does, on its own thread, while [block] runs; then stops it. */
	fun runDriver(block: () -> Unit) {
		val config = VideoInsightDriverConfig()
		// A short poll interval keeps the driver's changes well inside eventually's ten-second
		// window.
		config.devStatePollInterval = 200
		config.isAutoSyncCameras = true
		config.isReportCameraStatus = true
		// Inside the lambda, currentThread is the new driver thread, so the driver gets that
		// thread's group.
		val thread = Thread { VideoInsightDriver().run(Z9DaemonGlobals(db, config), Thread.currentThread().threadGroup) }
		thread.start()
		try {
			block()
		} finally {
			// Interrupting is how the run is asked to end. join waits at most ten seconds and then
			// returns even if the driver thread is still alive. Checks made after runDriver
			// returns depend on the driver's clean-up finishing within that time.
			thread.interrupt()
			thread.join(10_000)
		}
	}
}

/** Begins a transaction and saves a node and a NODE_DEV parent dev, as the host has them. */
fun beginWithNodeAndParent(session: Session): Pair<Node, Dev> {
	// The transaction stays open for the caller, who must commit it.
	DbFacade.beginTransactionIfNotActive(session)
	val parent = Dev(DevType.NODE_DEV)
	session.persist(parent)
	val node = Node()
	session.persist(node)
	return node to parent
}

/** Retries [assertions] until they pass or ten seconds are over. */
fun eventually(assertions: () -> Unit) {
	val deadline = System.currentTimeMillis() + 10_000
	while (true) {
		try {
			// Only AssertionError is retried; any other exception fails at once.
			return assertions()
		} catch (e: AssertionError) {
			// The last AssertionError is rethrown, so a timeout reports the latest mismatch.
			if (System.currentTimeMillis() > deadline) throw e
			Thread.sleep(100)
		}
	}
}
