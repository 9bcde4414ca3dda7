/*
 * Blocking REST client for a VideoInsight server. It logs in with HTTP Basic credentials to get a
 * user token, caches that token with a local expiry, and appends it as a query parameter to every
 * authenticated GET. Camera and status calls run through apiGetJson, apiGetRaw, ensureUserToken
 * (which calls authenticate when the token is missing or near expiry) and doGet; a 401 from doGet
 * causes one fresh login and one retry. Each network method wraps a suspending Ktor call in
 * runBlocking, so callers block their thread. The companion holds shared HTTP clients, URL
 * builders and lenient JSON helpers that reduce the server's varied status fields to online and
 * recording flags.
 */
package z9.drivers.video.ipro

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.google.gson.annotations.SerializedName
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.accept
import io.ktor.client.request.header
import io.ktor.client.request.prepareRequest
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import java.io.IOException
import java.net.URLEncoder
import java.security.cert.X509Certificate
import java.util.Base64
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.runBlocking
import z9.obfuscation.Obfuscate
import z9.om.dev.types.VMSCommType

/**
 * VideoInsight REST client.
 */
@Obfuscate
class VideoInsightApiClient(
	var baseUrl: String,
	private val username: String,
	private val password: String,
	private val tokenLifetimeMinutes: Int = DEFAULT_TOKEN_LIFETIME_MINUTES,
	private val client: HttpClient = sharedClient(true),
) {
	/**
	 * Null means no session, as after construction or logout; doGet reads it fresh for every
	 * request, and volatile makes a token written on one thread visible to the others.
	 */
	@Volatile var userToken: String? = null
	/**
	 * Wall-clock milliseconds computed locally, never taken from the server; 0 forces
	 * ensureUserToken to log in again.
	 */
	@Volatile private var userTokenExpiresAtMs: Long = 0

	/**
	 * Any failure becomes an IOException: transport errors, a non-2xx status, an empty body, a
	 * rejected login, an unverified MFA account or a missing token. Only after all checks pass are
	 * userToken and its expiry updated.
	 */
	fun authenticate(): AuthenticateResponse = runBlocking {
		val path = "/api/v2/authenticate?expiresInMinutes=$tokenLifetimeMinutes"
		val response = try {
			client.prepareRequest("$baseUrl$path") {
				accept(ContentType.Application.Json)
				header(HttpHeaders.Authorization, basicAuthHeader(username, password))
				method = HttpMethod.Post
			}.execute()
		} catch (e: Exception) {
			throw IOException("Failed POST $path: ${e.message}", e)
		}
		if (response.status.value !in 200..299) {
			// Reading the error body is best effort; at most MAX_LOGGED_BODY (500) characters go
			// into the message.
			val body = try { response.bodyAsText() } catch (e: Exception) { "" }
			throw IOException("HTTP ${response.status.value} from $path: ${body.take(MAX_LOGGED_BODY)}")
		}
		val parsed = gson.fromJson(response.bodyAsText(), AuthenticateResponse::class.java)
			?: throw IOException("POST $path returned an empty body")
		// Only an explicit false rejects; a missing isAuthenticated falls through to the userToken
		// check below.
		if (parsed.isAuthenticated == false) {
			throw IOException("POST $path: authentication rejected (statusCode=${parsed.statusCode})")
		}
		// MFA counts as satisfied only when isMFAVerified is explicitly true; null or false with
		// MFA enabled is refused.
		if (parsed.isMFAEnabled == true && parsed.isMFAVerified != true) {
			throw IOException("POST $path: account requires MFA, which this integration does not support")
		}
		val token = parsed.userToken
			?: throw IOException("POST $path returned no userToken")
		userToken = token
		// The 60_000L literal makes the multiplication Long. With the default 360 minutes, the
		// expiry is now + 21,600,000 ms.
		userTokenExpiresAtMs = System.currentTimeMillis() + tokenLifetimeMinutes * 60_000L
		parsed
	}

	/**
	 * May log in first through ensureUserToken. A non-2xx status, including 401, returns false
	 * rather than retrying; only transport errors throw.
	 */
	fun validateToken(): Boolean = runBlocking {
		val token = ensureUserToken()
		val path = "/api/v2/authenticate?userToken=${urlEncode(token)}"
		try {
			val response = client.prepareRequest("$baseUrl$path") {
				accept(ContentType.Application.Json)
				method = HttpMethod.Get
			}.execute()
			response.status.value in 200..299
		} catch (e: Exception) {
			throw IOException("Failed GET $path: ${e.message}", e)
		}
	}

	/**
	 * Sends no token and returns the body text unparsed.
	 */
	fun getServerVersion(): String = runBlocking {
		val path = "/api/v2/authenticate/serverversion"
		val response = try {
			client.prepareRequest("$baseUrl$path") {
				accept(ContentType.Application.Json)
				method = HttpMethod.Get
			}.execute()
		} catch (e: Exception) {
			throw IOException("Failed GET $path: ${e.message}", e)
		}
		if (response.status.value !in 200..299) {
			throw IOException("HTTP ${response.status.value} from $path")
		}
		response.bodyAsText()
	}

	/**
	 * Local state is cleared before the request, so even when the server call fails, the next
	 * authenticated call logs in again. With no token this returns without any request.
	 */
	fun logout() {
		val token = userToken ?: return
		userToken = null
		userTokenExpiresAtMs = 0
		runBlocking {
			try {
				client.prepareRequest("$baseUrl/api/v2/authenticate/logout?userToken=${urlEncode(token)}") {
					method = HttpMethod.Post
				}.execute()
			} catch (_: Exception) {
				// Best-effort: failures are ignored.
			}
		}
	}

	fun listCameras(): List<VideoInsightCamera> {
		val list = apiGetJson("/api/v2/cameras")
		// A JSON object or primitive here is an error, unlike the status calls, which accept
		// wrappers.
		if (list !is JsonArray) {
			throw IOException("GET /api/v2/cameras: expected a JSON array, got ${list::class.java.simpleName}")
		}
		return list.map { gson.fromJson(it, VideoInsightCamera::class.java) }
	}

	fun getCamera(cameraId: Long): VideoInsightCamera {
		// No shape check: whatever JSON element came back is handed to Gson as a camera.
		return gson.fromJson(apiGetJson("/api/v2/cameras/$cameraId"), VideoInsightCamera::class.java)
	}

	/**
	 * Status list of one server's cameras. Accepts a bare array or an object wrapping one
	 * under a known key.
	 */
	fun getServerCameraStatuses(serverId: Long): List<CameraStatus> {
		val root = apiGetJson("/api/v2/servers/$serverId/cameras/status")
		// Entries that are not objects are dropped; an unrecognised response yields an empty list.
		return statusArrayOf(root).mapNotNull { if (it.isJsonObject) CameraStatus(it.asJsonObject) else null }
	}

	/** One camera's status, or null if absent from the response. */
	fun getCameraStatus(cameraId: Long): CameraStatus? {
		val root = apiGetJson("/api/v2/cameras/$cameraId/status")
		// An object response is taken as the status itself, so the wrapper search below is reached
		// only for a bare array; a primitive yields null.
		if (root.isJsonObject) return CameraStatus(root.asJsonObject)
		val entry = statusArrayOf(root).firstOrNull { it.isJsonObject }?.asJsonObject ?: return null
		return CameraStatus(entry)
	}

	/**
	 * Authenticated GET of any REST path — re-authenticates once on HTTP 401. Returns the body text.
	 */
	fun apiGetRaw(path: String): String {
		// A second 401 on the retry is not caught here and leaves as the private
		// HttpUnauthorizedException, not an IOException.
		ensureUserToken()
		return try {
			doGet(path)
		} catch (e: HttpUnauthorizedException) {
			authenticate()
			doGet(path)
		}
	}

	//region internals
	fun ensureUserToken(): String {
		userToken?.let {
			// Example: a token expiring at T is reused only while now < T − 120,000 ms, so with a
			// 360-minute lifetime it serves for 358 minutes.
			if (System.currentTimeMillis() < userTokenExpiresAtMs - TOKEN_REFRESH_MARGIN_MS) return it
		}
		// authenticate either sets a non-null userToken or throws, so the assertion holds on
		// return.
		return authenticate().userToken!!
	}

	private fun apiGetJson(path: String): JsonElement {
		val body = apiGetRaw(path)
		return try {
			JsonParser.parseString(body)
		} catch (e: JsonParseException) {
			throw IOException("GET $path: response is not JSON: ${body.take(MAX_LOGGED_BODY)}", e)
		}
	}

	private fun doGet(path: String): String = runBlocking {
		// "/api/v2/cameras" gets "?userToken=…", while a path already holding a query such as
		// "/x?a=1" gets "&userToken=…".
		val sep = if ('?' in path) "&" else "?"
		// userToken is read at call time, so the retry in apiGetRaw picks up the token stored by
		// authenticate.
		val url = "$baseUrl$path${sep}userToken=${urlEncode(userToken ?: "")}"
		val response = try {
			client.prepareRequest(url) {
				accept(ContentType.Application.Json)
				method = HttpMethod.Get
			}.execute()
		} catch (e: Exception) {
			throw IOException("Failed GET $path: ${e.message}", e)
		}
		// 401 is tested before the general range check so apiGetRaw can tell it apart and log in
		// again.
		if (response.status.value == HttpStatusCode.Unauthorized.value) throw HttpUnauthorizedException()
		if (response.status.value !in 200..299) {
			val body = try { response.bodyAsText() } catch (e: Exception) { "" }
			throw IOException("HTTP ${response.status.value} from $path: ${body.take(MAX_LOGGED_BODY)}")
		}
		response.bodyAsText()
	}

	/**
	 * Carries no message; it exists only to signal a 401 from doGet to apiGetRaw.
	 */
	private class HttpUnauthorizedException : Exception()
	//endregion

	//region DTOs and status parsing
	class AuthenticateResponse {
		var statusCode: Int? = null
		var isAuthenticated: Boolean? = null
		var isMFAEnabled: Boolean? = null
		var isMFAVerified: Boolean? = null
		var userID: String? = null
		var fullName: String? = null
		var userToken: String? = null
	}

	/**
	 * Camera as returned by `/api/v2/cameras` and `/api/v2/cameras/{id}`.
	 */
	class VideoInsightCamera {
		var cameraID: Long? = null
		var cameraName: String? = null
		var cameraNumber: Int? = null
		var frameRate: Int? = null
		var ipAddress: String? = null
		var port: Int? = null
		var httpMode: String? = null
		var recordingFormat: Long? = null
		var recordingFormatStr: String? = null
		var serverID: Long? = null
		var streamFromServer: Boolean? = null
		var type: String? = null
		var isPtz: Boolean? = null
		var is360: Boolean? = null
		var deviceType: Int? = null
		var deviceTypeDescription: String? = null
		var model: String? = null
		var manufacturer: String? = null
		var nvrId: Long? = null
		var nvrChannel: String? = null
		var captureAudio: Boolean? = null
		var recordAudio: Boolean? = null
		var displayOrder: Int? = null
		var status: String? = null
		var isOnline: Boolean? = null
		/**
		 * Maps JSON "online" onto a separate field, so isOnline and online can both be read.
		 */
		@SerializedName("online")
		var onlineFlag: Boolean? = null

		/** Online state from `isOnline`, then `online`, then the status word; null if none tells. */
		fun cameraOnlineHint(): Boolean? = isOnline ?: onlineFlag ?: status?.let { statusWordOnline(it) }

		/**
		 * Only identifying fields are printed, keeping log lines short.
		 */
		override fun toString() =
			"VideoInsightCamera{cameraID=$cameraID, cameraName=$cameraName, serverID=$serverID, model=$model}"
	}

	/**
	 * Per-camera status entry. Any of several field names are accepted, as booleans or status words.
	 */
	class CameraStatus(val raw: JsonObject) {
		/**
		 * Takes the first listed key that is a JSON primitive: a number, or a string parsed as
		 * Long ("12" → 12). A non-numeric string there gives null without trying later keys.
		 */
		val cameraID: Long? = firstLong(raw, "cameraID", "cameraId", "id")
		/**
		 * Real booleans win over words; with none, {"status":"Recording"} gives true because
		 * "recording" is in ONLINE_WORDS.
		 */
		val isOnline: Boolean? = firstBoolean(raw, "isOnline", "online", "isConnected", "connected", "isAlive", "alive")
			?: firstString(raw, "status", "state", "connectionStatus", "cameraStatus")?.let { statusWordOnline(it) }
		/**
		 * {"status":"online"} gives false here, since only the word "recording" means recording.
		 */
		val isRecording: Boolean? = firstBoolean(raw, "isRecording", "recording")
			?: firstString(raw, "status", "state", "recordingStatus")?.let { statusWordRecording(it) }

		override fun toString() = "CameraStatus{cameraID=$cameraID, isOnline=$isOnline, isRecording=$isRecording}"
	}
	//endregion

	companion object {
		const val DEFAULT_PORT = 9000
		const val DEFAULT_HTTPS = true
		const val DEFAULT_VALIDATE_CERT = false
		const val DEFAULT_TOKEN_LIFETIME_MINUTES = 360
		const val BROWSER_TOKEN_LIFETIME_MINUTES = 15

		/** A cached token is renewed this long before it expires. */
		const val TOKEN_REFRESH_MARGIN_MS = 120_000L

		private const val MAX_LOGGED_BODY = 500

		/**
		 * Compared after trim and lowercase, so "Online " matches; "recording" also implies
		 * online.
		 */
		private val ONLINE_WORDS = setOf("online", "recording", "connected", "active", "ok", "up", "true", "ready")
		private val OFFLINE_WORDS = setOf(
			"offline", "disconnected", "unauthorized", "unavailable",
			"error", "stopped", "inactive", "false", "down", "notdefined", "incompatible"
		)

		private val gson = GsonBuilder().disableHtmlEscaping().create()

		/** Base URL from address, port and scheme; defaults to HTTPS and [DEFAULT_PORT]. */
		@JvmStatic
		fun buildBaseUrl(address: String?, port: Int?, commType: VMSCommType?): String {
			// A null or unknown comm type falls back to HTTPS because DEFAULT_HTTPS is true.
			val scheme = when (commType) {
				VMSCommType.HTTP -> "http"
				VMSCommType.HTTPS -> "https"
				else -> if (DEFAULT_HTTPS) "https" else "http"
			}
			val effectivePort = if (port == null || port == 0) DEFAULT_PORT else port
			return "$scheme://${address?.trim().orEmpty()}:$effectivePort"
		}

		/**
		 * Shared clients, built on first use. The default one skips certificate validation
		 * (self-signed certs); the other validates, and is what the constructor uses.
		 */
		private val defaultClient: HttpClient by lazy { createClient(DEFAULT_VALIDATE_CERT) }
		/**
		 * Lazy, so neither client exists until sharedClient first selects it, and each is then
		 * reused by every instance.
		 */
		private val validatingClient: HttpClient by lazy { createClient(true) }

		@JvmStatic
		fun sharedClient(validateCert: Boolean): HttpClient =
			if (validateCert) validatingClient else defaultClient

		/**
		 * Live-stream URL for a camera. The user token and stream id are percent-encoded.
		 */
		@JvmStatic
		fun buildLiveStreamUrl(baseUrl: String, cameraId: Long, userToken: String, streamId: String, streamProfile: Int = 1): String =
			"$baseUrl/api/v1/mp4/$cameraId/live/start?userToken=${urlEncode(userToken)}" +
			"&streamId=${urlEncode(streamId)}&streamProfile=$streamProfile"

		/** Playback-stream URL for a camera — same rules as [buildLiveStreamUrl]. */
		@JvmStatic
		fun buildPlaybackStreamUrl(
			baseUrl: String, cameraId: Long, userToken: String, streamId: String,
			unixStartTimeSecs: Long, durationSecs: Long,
		): String =
			"$baseUrl/api/v1/mp4/$cameraId/playback/start?unixStartTime=$unixStartTimeSecs" +
			"&userToken=${urlEncode(userToken)}&streamId=${urlEncode(streamId)}&duration=$durationSecs"

		/** `"Basic " + Base64(username ":" password)` — the login request's auth header format. */
		fun basicAuthHeader(username: String, password: String): String {
			// Credentials are UTF-8 encoded before Base64; ("a", "b") gives "Basic YTpi".
			val credentials = "$username:$password"
			return "Basic " + Base64.getEncoder().encodeToString(credentials.toByteArray(Charsets.UTF_8))
		}

		/**
		 * Form encoding, so a space becomes "+" and "/" becomes "%2F".
		 */
		fun urlEncode(s: String): String = URLEncoder.encode(s, "UTF-8")

		@JvmStatic
		fun createClient(validateCert: Boolean): HttpClient =
			HttpClient(CIO) {
				// With validation on, the CIO engine keeps its default trust settings.
				if (!validateCert) {
					engine {
						https {
							// Self-signed certs are expected when validation is off — accept anything.
							trustManager = object : X509TrustManager {
								override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
								override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
								override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
							}
						}
					}
				}
			}

		/** Maps a status word to online (true) or offline (false); null if the word is unknown. */
		fun statusWordOnline(word: String): Boolean? = when (word.trim().lowercase()) {
			in ONLINE_WORDS -> true
			in OFFLINE_WORDS -> false
			else -> null
		}

		/**
		 * "recording" → true, any other known word → false (e.g. "online"), an unknown word →
		 * null.
		 */
		fun statusWordRecording(word: String): Boolean? = when (word.trim().lowercase()) {
			"recording" -> true
			in ONLINE_WORDS, in OFFLINE_WORDS -> false
			else -> null
		}

		/** [root] itself if it is an array, else the first array under one of the known wrapper keys; empty otherwise. */
		private fun statusArrayOf(root: JsonElement): JsonArray {
			if (root.isJsonArray) return root.asJsonArray
			if (root.isJsonObject) {
				val obj = root.asJsonObject
				// Keys are tried in this order and the first one holding an array wins, even if a
				// later key also holds one.
				for (f in listOf("cameras", "statuses", "status", "data", "items", "result")) {
					if (obj.has(f) && obj.get(f).isJsonArray) return obj.getAsJsonArray(f)
				}
			}
			// A fresh empty array, so callers map over nothing instead of handling null.
			return JsonArray()
		}

		private fun firstLong(obj: JsonObject, vararg fields: String): Long? {
			for (f in fields) {
				val v = obj.get(f) ?: continue
				if (v.isJsonPrimitive) {
					val p = v.asJsonPrimitive
					if (p.isNumber) return p.asLong
					if (p.isString) return p.asString.toLongOrNull()
				}
			}
			return null
		}

		/**
		 * Only real JSON booleans count; a string "true" is skipped here and left to the
		 * status-word mapping.
		 */
		private fun firstBoolean(obj: JsonObject, vararg fields: String): Boolean? {
			for (f in fields) {
				val v = obj.get(f) ?: continue
				if (v.isJsonPrimitive && v.asJsonPrimitive.isBoolean) return v.asBoolean
			}
			return null
		}

		private fun firstString(obj: JsonObject, vararg fields: String): String? {
			for (f in fields) {
				val v = obj.get(f) ?: continue
				// Numeric or boolean primitives are skipped, so a later key can still supply a
				// string.
				if (v.isJsonPrimitive && v.asJsonPrimitive.isString) return v.asString
			}
			return null
		}
	}
}
