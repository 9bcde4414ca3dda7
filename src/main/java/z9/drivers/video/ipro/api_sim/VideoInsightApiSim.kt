/*
 * Runs an embedded Javalin server that answers REST calls with canned camera, server and token
 * data and serves one fixed MP4 resource as a paced byte stream. Every route except POST
 * authenticate, logout and serverversion first passes through checkToken, so a token issued by
 * handleAuthenticate must exist before other calls succeed. Live and playback start register a
 * stream ID in the shared model, and keepalive, pause, resume and close only succeed for
 * registered IDs. Model flags are read on each request to inject token expiry or status failures,
 * and counters in the model are bumped as calls arrive.
 */
package z9.drivers.video.ipro.api_sim

import io.javalin.Javalin
import io.javalin.apibuilder.ApiBuilder.get
import io.javalin.apibuilder.ApiBuilder.post
import io.javalin.config.JavalinConfig
import io.javalin.http.Context
import org.eclipse.jetty.server.HttpConfiguration
import org.eclipse.jetty.server.HttpConnectionFactory
import org.eclipse.jetty.server.SecureRequestCustomizer
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.server.SslConnectionFactory
import org.eclipse.jetty.util.ssl.SslContextFactory
import java.io.IOException
import java.security.KeyStore
import java.util.Base64
import java.util.UUID
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

private val logger: Logger = LogManager.getLogger(VideoInsightApiSim::class.java)

/**
 * In-process VideoInsight API simulator.
 *
 * It emulates the VideoInsight REST API v2 (`/api/v2/...` -- `authenticate`, `cameras`, `servers`,
 * `authenticate/serverversion`; JSON, authenticated per-request by a `userToken` query parameter
 * obtained from a basic-auth `authenticate` call) plus Media Gateway v1 (`/api/v1/mp4/...` -- a
 * canned `.mp4` stream started with either `live` or `playback` and then `keepalive`d/`close`d).
 *
 * It serves a plain HTTP connector on [VideoInsightApiSimConfig.listenPort] and, when
 * [VideoInsightApiSimConfig.httpsListenPort] is configured, a TLS connector using the bundled
 * keystore [KEYSTORE_RESOURCE]. All routes share one [model] ([VideoInsightApiSimModel]).
 */
class VideoInsightApiSim(
    private val config: VideoInsightApiSimConfig,
    val model: VideoInsightApiSimModel
) {
    // Constants and the cached video bytes are shared by every simulator instance in the JVM.
    companion object {
        const val SERVER_VERSION = "8.0.1.188-sim"
        /**
         * Token lifetime used by authenticate and renew when expiresInMinutes is absent or not an
         * integer; 360 minutes is six hours.
         */
        const val DEFAULT_TOKEN_MINUTES = 360
        const val KEYSTORE_RESOURCE = "videoinsight-sim-keystore.jks"
        const val KEYSTORE_PASSWORD = "password"

        // Chunks written per second of streamed video.
        private const val CHUNKS_PER_SECOND = 10

        const val MP4_RESOURCE = "mp4/vi-sim.mp4"

        /**
         * Read from the classpath once, on the first streamed request; a missing resource throws
         * at that point rather than at startup.
         */
        private val mp4Bytes: ByteArray by lazy {
            // Local helper that turns a classpath lookup miss into an IllegalStateException naming
            // the resource.
            fun String.openResource() = VideoInsightApiSim::class.java.classLoader.getResourceAsStream(this)
                ?: error("$this not found on classpath")

            MP4_RESOURCE.openResource().use { it.readBytes() }
        }

        /** Payload for one camera. */
        private fun toJson(camera: SimVideoInsightCamera) = mapOf(
            "cameraID" to camera.cameraID,
            "cameraName" to camera.cameraName,
            "cameraNumber" to 0,
            "frameRate" to 10,
            "ipAddress" to camera.ipAddress,
            "port" to 80,
            "httpMode" to "HTTP",
            "recordingFormat" to 875967048, // FourCC "H264"
            "recordingFormatStr" to "H264",
            "serverID" to camera.serverID,
            "streamFromServer" to false,
            "type" to "sim",
            "isPtz" to false,
            "is360" to false,
            "isDewarpingEnabled" to false,
            "dewarpingMountPosition" to -1,
            "deviceType" to 0,
            "deviceTypeDescription" to "FixedCamera",
            "urlPattern" to "",
            "rtpPort" to 5004,
            "useCameraMD" to false,
            "recordingPath" to "",
            "displayOrder" to 0,
            "model" to camera.model,
            "manufacturer" to camera.manufacturer,
            "nvrId" to -1,
            "nvrChannel" to "",
            "captureAudio" to false,
            "recordAudio" to false,
            "isMultiAISupported" to false,
            "cameraPosition" to 0,
            "auxiliaryFunctions" to listOf<Any>(),
            "isSmartCoding" to false
        )

        /** Status payload for one camera. */
        private fun toStatusJson(camera: SimVideoInsightCamera) = mapOf(
            "cameraID" to camera.cameraID,
            "serverID" to camera.serverID,
            "status" to camera.status
        )
    }

    // Null until start runs and again after stop, so stop is harmless when the server never
    // started.
    private var server: Javalin? = null

    fun start() {
        logger.info("Starting VideoInsight API simulator on HTTP port ${config.listenPort}" +
                if (config.httpsListenPort > 0) " and HTTPS port ${config.httpsListenPort}" else "")

        // The routes and connectors are only configured here; nothing listens until the start call
        // below.
        server = Javalin.create {
            it.applyCommonConfig()
            it.routes.apiBuilder {
                post("/api/v2/authenticate") { handleAuthenticate(it) }
                get("/api/v2/authenticate") { handleValidate(it) }
                post("/api/v2/authenticate/renew") { handleRenew(it) }
                post("/api/v2/authenticate/logout") { handleLogout(it) }
                get("/api/v2/authenticate/serverversion") { it.json(mapOf("version" to SERVER_VERSION)) }

                get("/api/v2/cameras") { handleListCameras(it) }
                get("/api/v2/cameras/{id}") { handleGetCamera(it) }
                get("/api/v2/cameras/{id}/status") { handleCameraStatus(it) }
                get("/api/v2/servers") { handleListServers(it) }
                get("/api/v2/servers/{id}/cameras/status") { handleServerCameraStatus(it) }

                get("/api/v1/mp4/{id}/live/start") { handleLiveStart(it) }
                // The seconds path segment is only echoed back by handleKeepalive and sets no
                // timer.
                post("/api/v1/mp4/{id}/live/keepalive/{seconds}") { handleKeepalive(it) }
                // Live and playback close share one handler; the flag only decides whether the
                // live close counter is bumped.
                post("/api/v1/mp4/{id}/live/close") { handleStreamClose(it, live = true) }
                get("/api/v1/mp4/{id}/playback/startTimes") { handlePlaybackStartTimes(it) }
                get("/api/v1/mp4/{id}/playback/start") { handlePlaybackStart(it) }
                // Pause and resume both return success for a registered stream and change no
                // state.
                post("/api/v1/mp4/{id}/playback/pause") { handleStreamNoop(it) }
                post("/api/v1/mp4/{id}/playback/resume") { handleStreamNoop(it) }
                post("/api/v1/mp4/{id}/playback/close") { handleStreamClose(it, live = false) }
            }
        }
        // Requests may arrive as soon as this returns, so the model must already be populated.
        server!!.start(config.listenPort)
        logger.info("VideoInsight API simulator started on http://localhost:${config.listenPort}" +
                if (config.httpsListenPort > 0) " (and https://localhost:${config.httpsListenPort})" else "")
    }

    fun stop() {
        logger.info("Stopping VideoInsight API simulator")
        // The safe call lets stop run before start or twice in a row.
        server?.stop()
        server = null
    }

    // --- Javalin / Jetty config ---------------------------------------------------------------

    /**
     * The plain-HTTP connector always; plus, when [VideoInsightApiSimConfig.httpsListenPort] is
     * set, a TLS connector presenting [KEYSTORE_RESOURCE] (bundled).
     */
    private fun JavalinConfig.applyCommonConfig() {
        startup.showJavalinBanner = false
        // CORS is opened to any origin so browser clients on other hosts can call the simulator.
        bundledPlugins.enableCors { cors -> cors.addRule { it.anyHost() } }
        // Logs each finished request with method, path, status code and elapsed milliseconds.
        requestLogger.http { ctx, elapsedMs ->
            logger.info("REQ {} {} -> {} ({} ms)", ctx.method(), ctx.path(), ctx.status().code, elapsedMs.toLong())
        }
        // Connectors are added to the Jetty server directly so that HTTP and HTTPS can listen on
        // two ports at once.
        jetty.modifyServer { jetty ->
            jetty.addConnector(ServerConnector(jetty, HttpConnectionFactory(HttpConfiguration())).apply { port = config.listenPort })

            // Zero or a negative port leaves HTTPS off and only the plain connector is added.
            if (config.httpsListenPort > 0) {
                val sslContextFactory = SslContextFactory.Server()
                val keystore = KeyStore.getInstance("JKS")
                // The keystore is loaded again on every start; a missing resource fails
                // requireNotNull before load is reached.
                VideoInsightApiSim::class.java.classLoader.getResourceAsStream(KEYSTORE_RESOURCE).use { stream ->
                    requireNotNull(stream) { "$KEYSTORE_RESOURCE not found on classpath" }
                    keystore.load(stream, KEYSTORE_PASSWORD.toCharArray())
                }
                sslContextFactory.keyStore = keystore
                sslContextFactory.keyStorePassword = KEYSTORE_PASSWORD

                val httpsConfig = HttpConfiguration().apply {
                    secureScheme = "https"
                    securePort = config.httpsListenPort
                    // With SNI host checking off, Jetty does not reject requests whose host name
                    // is absent from the certificate, such as a call to localhost.
                    addCustomizer(SecureRequestCustomizer().apply { isSniHostCheck = false })
                }
                jetty.addConnector(
                    ServerConnector(
                        jetty,
                        SslConnectionFactory(sslContextFactory, "http/1.1"),
                        HttpConnectionFactory(httpsConfig)
                    ).apply { port = config.httpsListenPort }
                )
            }
        }
    }

    // --- auth ---------------------------------------------------------------------------------

    private fun handleAuthenticate(ctx: Context) {
        // A missing header or one using a scheme other than Basic gets a 401 with a Basic
        // challenge, not the 200 failure body below.
        val authHeader = ctx.header("Authorization")
        if (authHeader == null || !authHeader.startsWith("Basic ")) {
            ctx.status(401).header("WWW-Authenticate", "Basic realm=\"VideoInsight\"").json(mapOf("message" to "unauthorized"))
            return
        }

        // Invalid Base64 decodes to an empty string, which then fails the credential check as a
        // single part.
        val decoded = try {
            String(Base64.getDecoder().decode(authHeader.removePrefix("Basic ")))
        } catch (e: IllegalArgumentException) {
            ""
        }
        // The limit of 2 keeps any colon after the first one inside the password.
        val parts = decoded.split(":", limit = 2)
        if (parts.size != 2 || parts[0] != config.validUsername || parts[1] != config.validPassword) {
            // Wrong credentials still get a 200, with statusCode 1 / isAuthenticated false.
            ctx.json(
                mapOf(
                    "statusCode" to 1,
                    "isAuthenticated" to false,
                    "isMFAEnabled" to false,
                    "isMFAVerified" to false,
                    "userID" to "",
                    "fullName" to "",
                    "phoneNumber" to "+",
                    "email" to "",
                    "userToken" to ""
                )
            )
            // No token is stored and the counter is not bumped on a credential failure.
            return
        }

        // Int minutes times a Long constant gives a Long product; for example 60 minutes gives an
        // expiry 3,600,000 ms after now.
        val expiresInMinutes = ctx.queryParam("expiresInMinutes")?.toIntOrNull() ?: DEFAULT_TOKEN_MINUTES
        // A fresh random UUID with its dashes removed makes each token unique per call, so
        // repeated logins hold several valid tokens at once.
        val token = "vi%" + UUID.randomUUID().toString().replace("-", "") + "=="
        // Only successful logins are counted, after the token is stored.
        model.tokens.put(token, System.currentTimeMillis() + expiresInMinutes * 60_000L)
        model.authenticateCount++
        logger.info("authenticate: issued token for {} ({} min)", parts[0], expiresInMinutes)

        ctx.json(
            mapOf(
                "statusCode" to 0,
                "isAuthenticated" to true,
                "isMFAEnabled" to false,
                "isMFAVerified" to false,
                "userID" to "1",
                "fullName" to "Simulator User",
                "phoneNumber" to "+",
                "email" to "",
                "userToken" to token
            )
        )
    }

    private fun handleValidate(ctx: Context) {
        if (!checkToken(ctx)) return
        // The body is a plain text string, not JSON.
        ctx.result("{Token is Valid!}")
    }

    private fun handleRenew(ctx: Context) {
        if (!checkToken(ctx)) return
        // The non-null assertion holds because checkToken has just rejected a missing or blank
        // token.
        val token = ctx.queryParam("userToken")!!
        val expiresInMinutes = ctx.queryParam("expiresInMinutes")?.toIntOrNull() ?: DEFAULT_TOKEN_MINUTES
        // Renew overwrites the expiry, so a smaller expiresInMinutes can shorten a token as well
        // as extend it.
        model.tokens.put(token, System.currentTimeMillis() + expiresInMinutes * 60_000L)
        ctx.json(mapOf("userToken" to token))
    }

    // Logout skips checkToken, so a missing, unknown or expired token still gets success.
    private fun handleLogout(ctx: Context) {
        ctx.queryParam("userToken")?.let { model.tokens.remove(it) }
        ctx.json(mapOf("success" to true))
    }

    /**
     * Validates the request's `userToken` query parameter against [VideoInsightApiSimModel]'s
     * token table. When [VideoInsightApiSimModel.expireTokensOnNextUse] is armed, the token is
     * dropped and the request rejected as expired (once).
     */
    private fun checkToken(ctx: Context): Boolean {
        // Checks run in a fixed order: missing token, armed forced expiry, then the stored expiry,
        // and each failure writes its own 401 body.
        val token = ctx.queryParam("userToken")
        if (token.isNullOrBlank()) {
            ctx.status(401).json(mapOf("message" to "missing userToken"))
            return false
        }
        // The flag is cleared before rejecting, so only the first token-checked request after
        // arming fails, whichever token it carries.
        if (model.expireTokensOnNextUse) {
            model.expireTokensOnNextUse = false
            model.tokens.remove(token)
            ctx.status(401).json(mapOf("message" to "token expired"))
            return false
        }
        val expiry = model.tokens.get(token)
        // An unknown token and a past expiry both land here; an expired entry is removed so it
        // cannot pass a later check.
        if (expiry == null || expiry < System.currentTimeMillis()) {
            model.tokens.remove(token)
            ctx.status(401).json(mapOf("message" to "invalid or expired userToken"))
            return false
        }
        return true
    }

    // --- cameras ------------------------------------------------------------------------------

    private fun handleListCameras(ctx: Context) {
        if (!checkToken(ctx)) return
        // The request is counted before the camera list is read, under the same monitor as other
        // readers of the camera list, so JSON mapping works on a snapshot.
        model.listCamerasRequestCount++
        val cameras = synchronized(model.cameras) { model.cameras.toList() }
        ctx.json(cameras.map { toJson(it) })
    }

    private fun handleGetCamera(ctx: Context) {
        if (!checkToken(ctx)) return
        val camera = cameraFromPath(ctx) ?: return
        ctx.json(toJson(camera))
    }

    private fun handleCameraStatus(ctx: Context) {
        // The status counter is bumped before the failure flag is checked, so simulated failures
        // are counted too.
        if (!checkToken(ctx)) return
        model.cameraStatusRequestCount++
        if (model.failStatusEndpoints) {
            ctx.status(500).json(mapOf("message" to "simulated status failure"))
            return
        }
        // On an unknown id cameraFromPath has already written the 404, and the elvis return leaves
        // that response in place.
        ctx.json(toStatusJson(cameraFromPath(ctx) ?: return))
    }

    private fun handleListServers(ctx: Context) {
        if (!checkToken(ctx)) return
        // Servers exist only as the distinct serverIDs of the current cameras; cameras on servers
        // 1, 1 and 2 produce two entries.
        val serverIds = synchronized(model.cameras) { model.cameras.map { it.serverID }.toSet() }
        ctx.json(serverIds.map { mapOf("serverID" to it, "serverName" to "Sim Server $it", "version" to SERVER_VERSION) })
    }

    private fun handleServerCameraStatus(ctx: Context) {
        if (!checkToken(ctx)) return
        // As with single-camera status, the counter is bumped even when the failure flag makes the
        // call fail.
        model.serverStatusRequestCount++
        if (model.failStatusEndpoints) {
            ctx.status(500).json(mapOf("message" to "simulated status failure"))
            return
        }
        // A non-numeric id is a 400, while a numeric id with no cameras is a 404 below.
        val serverId = ctx.pathParam("id").toLongOrNull()
        if (serverId == null) {
            ctx.status(400).json(mapOf("message" to "bad server id"))
            return
        }
        val inServer = synchronized(model.cameras) { model.cameras.filter { it.serverID == serverId } }
        if (inServer.isEmpty()) {
            ctx.status(404).json(mapOf("message" to "unknown server"))
            return
        }
        ctx.json(inServer.map { toStatusJson(it) })
    }

    // --- media gateway: live / playback start -------------------------------------------------

    private fun handleLiveStart(ctx: Context) {
        // Validation runs in order: token, camera id, streamId, profile, then camera status, and
        // the first failure decides the error code.
        if (!checkToken(ctx)) return
        val camera = cameraFromPath(ctx) ?: return
        val streamId = ctx.queryParam("streamId")
        if (streamId.isNullOrBlank()) {
            ctx.status(400).json(mapOf("message" to "streamId is required"))
            return
        }
        // A missing or non-integer streamProfile defaults to 1; it only affects the X-Sim-Profile
        // header, never the bytes sent.
        val streamProfile = ctx.queryParam("streamProfile")?.toIntOrNull() ?: 1
        if (streamProfile != 1 && streamProfile != 2) {
            ctx.status(400).json(mapOf("message" to "streamProfile must be 1 or 2"))
            return
        }
        // an offline camera can't start a live stream
        if (camera.status == SimVideoInsightCamera.STATUS_OFFLINE) {
            ctx.status(503).json(mapOf("message" to "camera offline"))
            return
        }
        // Registering the stream before streaming lets keepalive and close find it while bytes are
        // flowing, and it stays registered after the stream ends until closed; a reused streamId
        // is remapped to this camera.
        model.liveStartCount++
        model.openStreams[streamId] = camera.cameraID
        // Headers must be set before streamMp4 writes, because output commits the response
        // headers.
        ctx.header("X-Sim-Mode", "LIVE")
        ctx.header("X-Sim-Stream-Id", streamId)
        ctx.header("X-Sim-Profile", streamProfile.toString())
        streamMp4(ctx, camera, ctx.queryParam("duration")?.toIntOrNull())
    }

    private fun handlePlaybackStart(ctx: Context) {
        if (!checkToken(ctx)) return
        val camera = cameraFromPath(ctx) ?: return
        val streamId = ctx.queryParam("streamId")
        if (streamId.isNullOrBlank()) {
            ctx.status(400).json(mapOf("message" to "streamId is required"))
            return
        }
        // The start time must parse as a Long but is only echoed in X-Sim-Pos; playback sends the
        // same bytes as live.
        val start = ctx.queryParam("unixStartTime")?.toLongOrNull()
        if (start == null) {
            ctx.status(400).json(mapOf("message" to "unixStartTime is required"))
            return
        }
        // Playback does not check whether the camera is offline, unlike live start.
        model.playbackStartCount++
        model.openStreams[streamId] = camera.cameraID
        ctx.header("X-Sim-Mode", "RECORDED")
        ctx.header("X-Sim-Stream-Id", streamId)
        ctx.header("X-Sim-Pos", start.toString())
        streamMp4(ctx, camera, ctx.queryParam("duration")?.toIntOrNull())
    }

    /** Recording start times in unix seconds: one per hour over the last 24 hours, oldest first. */
    private fun handlePlaybackStartTimes(ctx: Context) {
        if (!checkToken(ctx)) return
        cameraFromPath(ctx) ?: return
        // Values run from now minus 23 hours up to now; with now at 100000 s the list starts at
        // 17200 and ends at 100000.
        val nowSeconds = System.currentTimeMillis() / 1000
        ctx.json((0..23).map { nowSeconds - it * 3600L }.reversed())
    }

    // Keepalive needs a registered streamId but does not check that it belongs to the camera in
    // the path.
    private fun handleKeepalive(ctx: Context) {
        if (!checkToken(ctx)) return
        val streamId = ctx.queryParam("streamId")
        // The streamId comes from the query string, not the path.
        if (streamId != null && model.openStreams.containsKey(streamId)) {
            model.keepaliveCount++
            ctx.json(mapOf("success" to true, "seconds" to (ctx.pathParam("seconds").toIntOrNull() ?: 0)))
        } else {
            ctx.status(404).json(mapOf("message" to "unknown streamId"))
        }
    }

    // The stream ID is looked up without regard to the camera id in the path.
    private fun handleStreamClose(ctx: Context, live: Boolean) {
        if (!checkToken(ctx)) return
        val streamId = ctx.queryParam("streamId")
        // remove returns the old camera id only when the stream was open, so a second close of the
        // same stream gets a 404.
        if (streamId != null && model.openStreams.remove(streamId) != null) {
            if (live) model.liveCloseCount++
            ctx.json(mapOf("success" to true))
        } else {
            ctx.status(404).json(mapOf("message" to "unknown streamId"))
        }
    }

    /** pause/resume -- acknowledged for any open stream, without changing any state. */
    private fun handleStreamNoop(ctx: Context) {
        // Same lookup as keepalive, without bumping any counter.
        if (!checkToken(ctx)) return
        val streamId = ctx.queryParam("streamId")
        if (streamId != null && model.openStreams.containsKey(streamId)) {
            ctx.json(mapOf("success" to true))
        } else {
            ctx.status(404).json(mapOf("message" to "unknown streamId"))
        }
    }

    /**
     * Streams [mp4Bytes] out in chunks paced at [CHUNKS_PER_SECOND] per second, spread over the
     * smaller of [requestedDurationSecs] and [VideoInsightApiSimConfig.streamSeconds] (at least
     * one second).
     */
    private fun streamMp4(ctx: Context, camera: SimVideoInsightCamera, requestedDurationSecs: Int?) {
        // A missing duration yields Int.MAX_VALUE so the configured limit wins; zero or negative
        // values become one second, and a duration of 5 with a limit of 30 gives 5.
        val seconds = minOf(config.streamSeconds, requestedDurationSecs ?: Int.MAX_VALUE).coerceAtLeast(1)
        val bytes = mp4Bytes

        // Status and headers are set before the output stream is opened, since writing commits
        // them.
        ctx.status(200)
            .contentType("video/mp4")
            .header("Cache-Control", "no-store")
            .header("X-Sim-Camera", camera.cameraName)

        val out = ctx.outputStream()
        val chunks = seconds * CHUNKS_PER_SECOND
        // Ceiling division keeps the chunk count at or below seconds times ten; 1000 bytes over 3
        // seconds gives 30 chunks of 34 bytes, the last one 14.
        val chunkSize = (bytes.size + chunks - 1) / chunks

        try {
            var offset = 0
            // An empty resource skips the loop, so only headers are sent.
            while (offset < bytes.size) {
                val len = minOf(chunkSize, bytes.size - offset)
                out.write(bytes, offset, len)
                out.flush()
                offset += len
                // The pause follows every chunk, including the last, so 30 chunks take about three
                // seconds.
                Thread.sleep(1000L / CHUNKS_PER_SECOND)
            }
        } catch (ignore: IOException) {
            // the client closed the connection
        } catch (ignore: InterruptedException) {
            // Restoring the interrupt flag lets the request thread's owner see the interruption
            // after the handler returns.
            Thread.currentThread().interrupt()
        }
    }

    // Both a non-numeric and an unknown id yield a 404 written here; callers must return on null
    // because the response is already set.
    private fun cameraFromPath(ctx: Context): SimVideoInsightCamera? = ctx.pathParam("id").toLongOrNull()?.let { model.findCamera(it) } ?: run {
        ctx.status(404).json(mapOf("message" to "unknown camera"))
        null
    }
}
