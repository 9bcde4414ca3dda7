/*
 * Mutable simulator settings: the two listen ports, the single accepted credential pair, and
 * streamSeconds, with Java overloads for the defaults.
 */
package z9.drivers.video.ipro.api_sim

data class VideoInsightApiSimConfig @JvmOverloads constructor(
    var listenPort: Int = 4401,
    var httpsListenPort: Int = 4402,
    var validUsername: String = "admin",
    var validPassword: String = "testpass",
    var streamSeconds: Int = 10,
)
