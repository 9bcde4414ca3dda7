/*
 * Checks the VMS dev-creation template end to end. Its Factory gives params with their defaults,
 * and createTemplateData takes the filled params and checks the chosen parent. generateData then
 * builds the VMS, which the caller persists. Each test gets its own Factory, and each DbFacade is
 * a new empty in-memory database, so no state passes between tests.
 */
package z9.drivers.video.ipro

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import z9.db.DbFacade
import z9.om.Node
import z9.om.api.DevCreationTemplateType
import z9.om.dev.DevAuthenticationType
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.om.dev.types.VMS
import z9.om.dev.types.VMSCommType
import z9.om.evt.EvtDevRef

/** The dev-creation template as the host's dev-creation screen uses it. */
class DevCreationTemplateData_VMS_IPRO_VIDEOINSIGHTTest {
	private val factory = DevCreationTemplateData_VMS_IPRO_VIDEOINSIGHT.Factory()
	/**
	 * Returns a new params object on every call, so a test that edits one never changes another
	 * test's defaults.
	 */
	private fun params() = factory.createDevCreationTemplateParams(DevCreationTemplateType.VMS_IPRO_VIDEOINSIGHT)

	@Test
	fun `params default to port 9000, HTTPS and username-password authentication`() {
		val params = params()
		assertEquals(9000, params.port)
		assertEquals(VMSCommType.HTTPS, params.vmsCommType)
		assertEquals(DevAuthenticationType.USERNAME_PASSWORD, params.authenticationType)
	}

	@Test
	fun `generateData makes an enabled VMS with the entered values under the parent, uniquely named`() {
		val db = DbFacade()
		db.openSession().use { session ->
			val (node, parent) = beginWithNodeAndParent(session)
			val params = params()
			params.setAddress("localhost")
			// Zero port and null comm type are entered on purpose: the assertions below expect the
			// generated VMS to carry 9000 and HTTPS instead.
			params.port = 0
			params.vmsCommType = null
			params.setUsername("admin")
			params.setPassword("testpass")
			// Each VMS is persisted before the next one is generated. So the second generateData
			// runs with the first VMS already in the session, and it is expected to add the suffix
			// 2 to the same default name.
			val made = (1..2).map {
				val vms = factory.createTemplateData(null, "en", params, emptyList())
					.generateData(session, node, parent, null).devs.single() as VMS
				session.persist(vms)
				vms
			}
			val vms = made[0]
			assertEquals(listOf("i-PRO VideoInsight", "i-PRO VideoInsight 2"), made.map { it.name })
			assertEquals(true, vms.enabled)
			assertSame(parent, vms.physicalParent)
			// The parent's child list is expected to hold both VMS, so the link is checked on the
			// parent's side of the relation too.
			assertTrue(parent.physicalChildren.containsAll(made))
			assertSame(node, vms.node)
			assertEquals(DevMod.VMS_IPRO_VIDEOINSIGHT, vms.devMod)
			assertEquals(DevPlatform.VIDEO_IPRO, vms.devPlatform)
			assertEquals(DevCreationTemplateType.VMS_IPRO_VIDEOINSIGHT, vms.devConfig.devCreationTemplateType)
			assertEquals("localhost", vms.address)
			assertEquals(9000, vms.port)
			assertEquals(VMSCommType.HTTPS, vms.vmsConfig.commType)
			assertEquals("admin", vms.vmsConfig.username)
			assertEquals("testpass", vms.vmsConfig.password)
			// The unid is checked only after the commit, once the rows are written.
			DbFacade.flushAndCommit(session)
			assertNotNull(vms.unid)
		}
	}

	@Test
	fun `a parent that is not NODE_DEV or IO_CONTROLLER, or a missing one, is refused`() {
		val params = params()
		// A CAMERA parent is already refused by createTemplateData, before any database work.
		params.physicalParent = EvtDevRef(1L, DevType.CAMERA)
		assertThrows<IllegalArgumentException> { factory.createTemplateData(null, "en", params, emptyList()) }
		params.physicalParent = EvtDevRef(1L, DevType.IO_CONTROLLER)
		// An IO_CONTROLLER parent passes createTemplateData; what is refused next is the null
		// parent handed to generateData.
		val data = factory.createTemplateData(null, "en", params, emptyList())
		DbFacade().openSession().use { session ->
			assertThrows<IllegalArgumentException> { data.generateData(session, Node(), null, null) }
		}
	}
}
