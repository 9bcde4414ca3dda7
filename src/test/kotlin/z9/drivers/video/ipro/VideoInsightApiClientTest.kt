/*
 * Exercises VideoInsightApiClient against an in-process simulator, over both its plain port and
 * its self-signed HTTPS port. Calls through the client are mixed with raw requests from
 * TestSim.send, so each test checks both what the client returns and what the server answers for a
 * given token or query. The simulator's model is also read and changed directly
 * (authenticateCount, failStatusEndpoints, expireTokensOnNextUse) to force error paths. JUnit
 * builds a new instance per test, so each test gets its own simulator, which is stopped after it.
 */
package z9.drivers.video.ipro

import com.google.gson.JsonParser
import java.io.IOException
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import z9.drivers.video.ipro.VideoInsightApiClient.Companion.urlEncode
import z9.drivers.video.ipro.api_sim.SimVideoInsightCamera
import z9.drivers.video.ipro.api_sim.TestSim
import z9.drivers.video.ipro.api_sim.VideoInsightApiSim

/** The REST client and the stream URLs against the simulator's routes. */
class VideoInsightApiClientTest {
	/**
	 * HTTPS is needed only for the certificate test; the client itself uses the plain baseUrl.
	 */
	private val sim = TestSim(httpsPort = TestSim.freePort())
	private val client = VideoInsightApiClient(sim.baseUrl, "admin", "testpass")

	@AfterEach
	fun stop() = sim.close()

	/**
	 * Only the status code matters here, and the request carries no Authorization header.
	 */
	private fun call(method: String, path: String) = TestSim.send(method, sim.baseUrl + path).statusCode()

	@Test
	fun `authenticate, validate, renew, server version and logout`() {
		// The token goes into query strings below, so it is URL-encoded once here.
		val token = urlEncode(client.authenticate().userToken!!)
		assertTrue(client.validateToken())
		assertTrue(client.getServerVersion().contains(VideoInsightApiSim.SERVER_VERSION))
		assertEquals(200, call("POST", "/api/v2/authenticate/renew?userToken=$token"))
		client.logout()
		// After logout the old token is refused, and so is a camera list request with no token at
		// all.
		assertEquals(401, call("GET", "/api/v2/authenticate?userToken=$token"))
		assertEquals(401, call("GET", "/api/v2/cameras"))

		// A wrong password is not refused with 401: the server answers 200 with isAuthenticated
		// false, so a client has to read the body to notice.
		val wrong = TestSim.send("POST", "${sim.baseUrl}/api/v2/authenticate", VideoInsightApiClient.basicAuthHeader("admin", "nope"))
		assertEquals(200, wrong.statusCode())
		assertFalse(JsonParser.parseString(String(wrong.body())).asJsonObject["isAuthenticated"].asBoolean)
		// Both a missing Authorization header and a Bearer header get 401 from the authenticate
		// route.
		assertEquals(401, call("POST", "/api/v2/authenticate"))
		assertEquals(401, TestSim.send("POST", "${sim.baseUrl}/api/v2/authenticate", "Bearer x").statusCode())
		// The client is expected to turn the false isAuthenticated answer into an IOException.
		assertThrows<IOException> { VideoInsightApiClient(sim.baseUrl, "admin", "nope").authenticate() }
	}

	@Test
	fun `cameras, statuses and servers`() {
		// The list keeps the order of the simulator's cameras, 1001 to 1005.
		assertEquals(listOf(1001L, 1002L, 1003L, 1004L, 1005L), client.listCameras().map { it.cameraID })
		assertEquals("Parking Garage", client.getCamera(1002).cameraName)
		assertEquals(true, client.getCameraStatus(1002)!!.isRecording)
		val statuses = client.getServerCameraStatuses(SimVideoInsightCamera.DEFAULT_SERVER_ID).associate { it.cameraID to it.isOnline }
		// Only 1003 is offline, matching the status TestSim gives it.
		assertEquals(mapOf(1001L to true, 1002L to true, 1003L to false, 1004L to true, 1005L to true), statuses)
		assertTrue(client.apiGetRaw("/api/v2/servers").contains("${SimVideoInsightCamera.DEFAULT_SERVER_ID}"))

		// Error answers surface as an IOException whose message begins with "HTTP" and the status
		// code.
		assertTrue(assertThrows<IOException> { client.getCamera(42) }.message!!.startsWith("HTTP 404"))
		assertTrue(assertThrows<IOException> { client.getServerCameraStatuses(42) }.message!!.startsWith("HTTP 404"))
		// A non-numeric server id is a bad request (400), unlike an unknown numeric one (404).
		assertTrue(assertThrows<IOException> { client.apiGetRaw("/api/v2/servers/x/cameras/status") }.message!!.startsWith("HTTP 400"))

		// With the status routes failing, getCameraStatus and getServerCameraStatuses both give
		// 500.
		sim.model.failStatusEndpoints = true
		assertTrue(assertThrows<IOException> { client.getCameraStatus(1001) }.message!!.startsWith("HTTP 500"))
		assertTrue(assertThrows<IOException> { client.getServerCameraStatuses(SimVideoInsightCamera.DEFAULT_SERVER_ID) }.message!!.startsWith("HTTP 500"))
	}

	@Test
	fun `an expired token is answered 401 once and apiGetRaw authenticates again`() {
		client.authenticate()
		// The next request with the current token gets a single 401. apiGetRaw then authenticates
		// again and retries, so the list still arrives and authenticateCount goes from 1 to 2.
		sim.model.expireTokensOnNextUse = true
		assertTrue(client.apiGetRaw("/api/v2/cameras").contains("Front Entrance"))
		assertEquals(2, sim.model.authenticateCount)
	}

	@Test
	fun `over HTTPS the non-validating client accepts the self-signed certificate and the default client refuses it`() {
		val httpsUrl = "https://localhost:${sim.httpsPort}"
		// sharedClient(false) does not check the certificate, so the simulator's self-signed one
		// is accepted and all five cameras come back.
		assertEquals(5, VideoInsightApiClient(httpsUrl, "admin", "testpass", client = VideoInsightApiClient.sharedClient(false)).listCameras().size)
		assertThrows<IOException> { VideoInsightApiClient(httpsUrl, "admin", "testpass").authenticate() }
	}

	@Test
	fun `live stream URL plays the mp4, keepalive and close, and refusals of an offline camera, a missing stream id and a bad profile`() {
		val token = client.authenticate().userToken!!
		// Because the token holds a '%', the URLs below only reach the right token if
		// buildLiveStreamUrl percent-encodes it.
		assertTrue('%' in token)
		val mp4 = javaClass.classLoader.getResourceAsStream(VideoInsightApiSim.MP4_RESOURCE)!!.readBytes()
		// The stream id contains a space to test its encoding as well; the hand-built query below
		// writes it as "live+1" and still finds the same stream.
		val live = TestSim.send("GET", VideoInsightApiClient.buildLiveStreamUrl(sim.baseUrl, 1001, token, "live 1"))
		assertEquals(200, live.statusCode())
		assertArrayEquals(mp4, live.body())

		val query = "userToken=${urlEncode(token)}&streamId=live+1"
		assertEquals(200, call("POST", "/api/v1/mp4/1001/live/keepalive/30?$query"))
		assertEquals(200, call("POST", "/api/v1/mp4/1001/live/close?$query"))
		// The second close finds the stream gone and gets 404.
		assertEquals(404, call("POST", "/api/v1/mp4/1001/live/close?$query"))

		assertEquals(503, TestSim.send("GET", VideoInsightApiClient.buildLiveStreamUrl(sim.baseUrl, 1003, token, "s")).statusCode())
		// Profile 3 is refused with 400, and the offline camera 1003 with 503.
		assertEquals(400, TestSim.send("GET", VideoInsightApiClient.buildLiveStreamUrl(sim.baseUrl, 1001, token, "s", 3)).statusCode())
		// A start request without a stream id is refused with 400.
		assertEquals(400, call("GET", "/api/v1/mp4/1001/live/start?userToken=${urlEncode(token)}"))
	}

	@Test
	fun `playback start times, playback URL, pause, resume and close`() {
		// apiGetRaw authenticates on its own here, which is why client.userToken is set below
		// without an authenticate call.
		val times = JsonParser.parseString(client.apiGetRaw("/api/v1/mp4/1001/playback/startTimes")).asJsonArray.map { it.asLong }
		assertEquals(24, times.size)
		assertEquals(times.sorted(), times)

		val token = client.userToken!!
		val playback = TestSim.send("GET", VideoInsightApiClient.buildPlaybackStreamUrl(sim.baseUrl, 1001, token, "pb", times[0], 1))
		assertEquals(200, playback.statusCode())
		// The simulator echoes the requested start position in X-Sim-Pos, which shows the start
		// time reached it unchanged.
		assertEquals("${times[0]}", playback.headers().firstValue("X-Sim-Pos").get())

		val query = "userToken=${urlEncode(token)}&streamId=pb"
		assertEquals(200, call("POST", "/api/v1/mp4/1001/playback/pause?$query"))
		assertEquals(200, call("POST", "/api/v1/mp4/1001/playback/resume?$query"))
		assertEquals(200, call("POST", "/api/v1/mp4/1001/playback/close?$query"))
		// After close the stream is gone, so pause gets 404.
		assertEquals(404, call("POST", "/api/v1/mp4/1001/playback/pause?$query"))
		// A start request with only the token and stream id, lacking what buildPlaybackStreamUrl
		// adds, gets 400.
		assertEquals(400, call("GET", "/api/v1/mp4/1001/playback/start?$query"))
	}
}
