package z9.drivers.video.ipro

import java.security.MessageDigest
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.hibernate.Session
import z9.drivers.video.VideoCrossAuthenticationException
import z9.drivers.video.VideoCrossAuthenticator
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.dev.types.VMS
import z9.util.NullSafe

/**
 * Manages authentication tokens for the VMS.
 */
@NoObfuscate(reason = NoObfuscateReason.EXTERNAL)
class VideoInsightCrossAuthenticator: VideoCrossAuthenticator {

	private class CachedToken(val token: String, val expiresAtMs: Long) {
		fun isUsable(): Boolean {
			// With the 15-minute lifetime, a token is reused for about its first 12 minutes. After
			// that a new one is minted.
			return System.currentTimeMillis() < expiresAtMs - REUSE_MARGIN_MS
		}
	}

	private val tokenCache = HashMap<String, CachedToken>()

	override fun crossAuthenticate(vms: VMS, method: String?, session: Session): String {
		return crossAuthenticate(vms, method, session, 1)[0]
	}

	override fun crossAuthenticate(vms: VMS, method: String?, session: Session, tokenCount: Int): List<String> {
		if (logger.isTraceEnabled) logger.trace("crossAuthenticate(tokenCount=$tokenCount): method=$method")

		val vmsConfig = vms.vmsConfig
		val username = vmsConfig.username
		val password = vmsConfig.password
		if (NullSafe.isNullOrBlank(username)) throw VideoCrossAuthenticationException("No username")
		if (NullSafe.isNullOrBlank(password)) throw VideoCrossAuthenticationException("No password")
		if (NullSafe.isNullOrBlank(vms.address)) throw VideoCrossAuthenticationException("No address")

		val baseUrl = VideoInsightApiClient.buildBaseUrl(vms.address, vms.port, vmsConfig.commType)
		val token = tokenFor(baseUrl, username!!, password!!)

		// Honor the requested count by replicating the same cached token rather than re-authenticating.
		val tokens = ArrayList<String>(tokenCount)
		// Always returns at least one token, so a tokenCount of zero or less still yields one and
		// the single-token call above cannot fail.
		repeat(maxOf(tokenCount, 1)) { tokens.add(token) }
		return tokens
	}

	/**
	 * Guards the unsynchronized HashMap and keeps concurrent callers from minting separate tokens
	 * for the same key.
	 */
	@Synchronized
	private fun tokenFor(baseUrl: String, username: String, password: String): String {
		val now = System.currentTimeMillis()
		// Expired entries are pruned on every call. Entries inside the reuse margin stay until
		// they are replaced.
		tokenCache.entries.removeIf { it.value.expiresAtMs <= now }

		// The password is hashed in the key, so the raw password is never held in the map, and a
		// changed password maps to a new entry.
		val key = "$baseUrl|$username|${sha256Hex(password)}"
		val cached = tokenCache[key]
		if (cached != null && cached.isUsable()) {
			if (logger.isTraceEnabled) logger.trace("Reusing cached browser token for $baseUrl|$username")
			return cached.token
		}

		if (logger.isDebugEnabled) logger.debug("Minting browser token for $baseUrl|$username")
		val api = VideoInsightApiClient(baseUrl, username, password,
			VideoInsightApiClient.BROWSER_TOKEN_LIFETIME_MINUTES,
			VideoInsightApiClient.sharedClient(VideoInsightDriver.activeValidateCert),
		)
		// Throws if authentication returns no user token.
		val token = api.authenticate().userToken!!
		// A freshly minted token is assumed to stay valid for 15 minutes.
		tokenCache[key] = CachedToken(token, System.currentTimeMillis() + VideoInsightApiClient.BROWSER_TOKEN_LIFETIME_MINUTES * 60_000L)
		return token
	}

	companion object {
		private val logger: Logger = LogManager.getLogger(VideoInsightCrossAuthenticator::class.java)

		// Reuse a cached token only if it stays valid for at least 3 more minutes.
		const val REUSE_MARGIN_MS = 180_000L

		private fun sha256Hex(value: String): String {
			return MessageDigest.getInstance("SHA-256")
				.digest(value.toByteArray())
				.joinToString("") { "%02x".format(it) }
		}
	}
}
