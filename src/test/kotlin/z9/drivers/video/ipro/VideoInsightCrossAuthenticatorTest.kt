/*
 * Checks VideoInsightCrossAuthenticator, which hands the host a token for the browser; the VMS is
 * built in memory, never saved, and points at the simulator's plain port. JUnit makes a new
 * instance per test, so each test gets its own simulator, database session and authenticator, and
 * the token cache starts empty.
 */
package z9.drivers.video.ipro

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import z9.db.DbFacade
import z9.drivers.video.VideoCrossAuthenticationException
import z9.drivers.video.ipro.api_sim.TestSim
import z9.om.dev.types.VMS
import z9.om.dev.types.VMSCommType

/** The cross authenticator as the host calls it for a browser. */
class VideoInsightCrossAuthenticatorTest {
	private val sim = TestSim()
	private val session = DbFacade().openSession()
	private val authenticator = VideoInsightCrossAuthenticator()

	@AfterEach
	fun stop() {
		session.close()
		sim.close()
	}

	private fun vms(username: String?, password: String?, address: String?) = VMS().apply {
		this.address = address
		port = sim.port
		vmsConfig.commType = VMSCommType.HTTP
		vmsConfig.username = username
		vmsConfig.password = password
	}

	@Test
	fun `the browser token is accepted by the server and reused from the cache, in count copies`() {
		val vms = vms("admin", "testpass", "localhost")
		// The method given is "GET" here and null below, and the same token comes back either way.
		val token = authenticator.crossAuthenticate(vms, "GET", session)
		val validate = "${sim.baseUrl}/api/v2/authenticate?userToken=${VideoInsightApiClient.urlEncode(token)}"
		assertEquals(200, TestSim.send("GET", validate).statusCode())
		// A count of 3 gives three copies, and a count of 0 still gives one. All of them come from
		// the cache, since authenticateCount stays at 1.
		assertEquals(listOf(token, token, token), authenticator.crossAuthenticate(vms, null, session, 3))
		assertEquals(listOf(token), authenticator.crossAuthenticate(vms, null, session, 0))
		assertEquals(1, sim.model.authenticateCount)
	}

	@Test
	fun `a VMS without username, password or address is refused`() {
		for (vms in listOf(vms(null, "testpass", "localhost"), vms("admin", "", "localhost"), vms("admin", "testpass", null))) {
			assertThrows<VideoCrossAuthenticationException> { authenticator.crossAuthenticate(vms, "GET", session) }
		}
		// Each bad VMS is refused before any request is made, so the simulator never
		// authenticates.
		assertEquals(0, sim.model.authenticateCount)
	}
}
