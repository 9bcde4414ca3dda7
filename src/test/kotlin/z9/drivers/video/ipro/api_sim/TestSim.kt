/*
 * Wraps VideoInsightApiSim for tests. It picks a free port, fills the model with five cameras,
 * starts the simulator at construction and stops it in close. The model is public so tests can
 * read counters and switch on failures while the simulator runs. The companion's send makes raw
 * requests that bypass VideoInsightApiClient, for checking the server's own answers.
 */
package z9.drivers.video.ipro.api_sim

import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/**
 * Test helper: the simulator in-process on a free port (and HTTPS on [httpsPort] when above 0),
 * with cameras 1001 (online), 1002 (recording), 1003 (offline), 1004 and 1005.
 */
class TestSim(val httpsPort: Int = -1) : AutoCloseable {
    val port = freePort()
    val baseUrl = "http://localhost:$port"
    /**
     * Declared after port and before sim, because building sim reads both port and model.
     */
    val model = VideoInsightApiSimModel().apply {
        cameras.add(SimVideoInsightCamera(1001L, "Front Entrance"))
        cameras.add(SimVideoInsightCamera(1002L, "Parking Garage", status = SimVideoInsightCamera.STATUS_RECORDING))
        cameras.add(SimVideoInsightCamera(1003L, "Lobby", status = SimVideoInsightCamera.STATUS_OFFLINE))
        cameras.add(SimVideoInsightCamera(1004L, "Camera 4"))
        cameras.add(SimVideoInsightCamera(1005L, "Camera 5"))
    }
    private val sim = VideoInsightApiSim(VideoInsightApiSimConfig(port, httpsPort, streamSeconds = 1), model).apply { start() }

    override fun close() = sim.stop()

    companion object {
        private val http: HttpClient = HttpClient.newHttpClient()

        // Opening a socket on port 0 lets the system pick a free port; the socket is closed again
        // before the number is returned.
        fun freePort(): Int = ServerSocket(0).use { it.localPort }

        /** A plain request; the answer's status and body. */
        fun send(method: String, url: String, authorization: String? = null): HttpResponse<ByteArray> {
            val request = HttpRequest.newBuilder(URI.create(url)).method(method, HttpRequest.BodyPublishers.noBody())
            // The header is added only when given, so a call without it tests the unauthenticated
            // case.
            authorization?.let { request.header("Authorization", it) }
            return http.send(request.build(), HttpResponse.BodyHandlers.ofByteArray())
        }
    }
}
