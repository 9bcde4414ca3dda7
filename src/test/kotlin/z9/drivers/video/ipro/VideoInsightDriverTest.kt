/*
 * Runs the real driver thread through TestHost against an in-process simulator. It checks what the
 * driver writes to the database: camera names, camera rows, and the COMM and MOVIE state records.
 * Each TestHost has its own new in-memory database, and the simulator is closed after each test.
 * Checks on driver output go through eventually, because the driver polls on its own schedule.
 */
package z9.drivers.video.ipro

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import z9.db.DevStateRecord
import z9.drivers.video.ipro.api_sim.TestSim
import z9.om.dev.types.Camera

/** The driver as the host runs it, against the simulator. */
class VideoInsightDriverTest {
	private val sim = TestSim()

	@AfterEach
	fun stop() = sim.close()

	@Test
	fun `a poll renames and deletes camera devs, inserts none past the licence check, and reports their states`() {
		// 9999 is not a simulator camera, and the simulator's 1004 and 1005 are not in the
		// database.
		val host = TestHost(sim.port, "testpass", 1001, 1002, 1003, 9999)
		host.runDriver {
			eventually {
				// 1002 is the recording camera, hence MOVIE ACTIVE; the server's names replace the
				// "Camera <id>" names TestHost gave.
				assertEquals(mapOf(
					"1001" to Triple("Front Entrance", "ONLINE", "INACTIVE"),
					"1002" to Triple("Parking Garage", "ONLINE", "ACTIVE"),
					"1003" to Triple("Lobby", "OFFLINE", "INACTIVE"),
				), host.cameras())
			}
			// Two records for each camera left, none for the deleted one.
			assertEquals(6L, host.db.openSession().use { host.db.rowCount(it, DevStateRecord::class.java) })
		}
		// Four camera rows went in; 9999 was deleted and neither 1004 nor 1005 was added, leaving
		// 3.
		assertEquals(3L, host.db.openSession().use { host.db.rowCount(it, Camera::class.java) })
	}

	@Test
	fun `when the status routes fail, listed cameras are reported online`() {
		// This is set before the driver starts, so its first poll already meets failing status
		// routes.
		sim.model.failStatusEndpoints = true
		val host = TestHost(sim.port, "testpass", 1001, 1003)
		host.runDriver {
			eventually {
				// 1003 is offline in the simulator, yet with no status available it is reported
				// ONLINE like the other listed camera.
				assertEquals(mapOf(
					"1001" to Triple("Front Entrance", "ONLINE", "INACTIVE"),
					"1003" to Triple("Lobby", "ONLINE", "INACTIVE"),
				), host.cameras())
			}
		}
	}

	@Test
	fun `a rejected token drops the connection and the driver connects again`() {
		val host = TestHost(sim.port, "testpass", 1001)
		host.runDriver {
			eventually { assertEquals("ONLINE", host.cameras()["1001"]!!.second) }
			assertEquals(1, sim.model.authenticateCount)
			// Emptying the simulator's tokens makes the driver's current token rejected, so the
			// driver has to log in again, raising the count to 2.
			sim.model.tokens.clear()
			eventually { assertEquals(2, sim.model.authenticateCount) }
		}
	}

	@Test
	fun `a VMS without a password or with a wrong one is not connected and nothing is reported`() {
		for (password in listOf(null, "wrong")) {
			val host = TestHost(sim.port, password, 1001)
			host.runDriver {
				// A fixed wait is used instead of eventually, because the test checks that nothing
				// changes.
				Thread.sleep(1000)
				assertEquals(mapOf("1001" to Triple("Camera 1001", null, null)), host.cameras())
			}
		}
		// The count covers both runs, each with its own database.
		assertEquals(0, sim.model.authenticateCount)
	}

	@Test
	fun `when the VMS is disabled or the run ends, the driver logs out and clears the dev-state records`() {
		val host = TestHost(sim.port, "testpass", 1001)
		host.runDriver {
			eventually { assertEquals("ONLINE", host.cameras()["1001"]!!.second) }
			host.setVmsEnabled(false)
			// Disabling clears both state records, and the simulator holds no token afterwards,
			// which shows a logout.
			eventually { assertEquals(Triple("Front Entrance", null, null), host.cameras()["1001"]) }
			assertTrue(sim.model.tokens.isEmpty())
			host.setVmsEnabled(true)
			eventually { assertEquals("ONLINE", host.cameras()["1001"]!!.second) }
		}
		// After runDriver returns, the same clean-up has run on stopping.
		assertEquals(Triple("Front Entrance", null, null), host.cameras()["1001"])
		assertTrue(sim.model.tokens.isEmpty())
	}
}
