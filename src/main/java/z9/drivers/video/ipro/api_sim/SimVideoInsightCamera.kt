/*
 * Holds one simulated camera: fixed identity fields plus a volatile status that other threads may
 * change. The default address takes the ID modulo 250, so ID 1001 gives 10.0.0.1.
 */
package z9.drivers.video.ipro.api_sim

data class SimVideoInsightCamera(
    val cameraID: Long,
    val cameraName: String,
    val serverID: Long = DEFAULT_SERVER_ID,
    val model: String = "WV-S2136L",
    val manufacturer: String = "i-PRO",
    val ipAddress: String = "10.0.0.${cameraID % 250}",
    @Volatile var status: String = STATUS_ONLINE,
) {
    companion object {
        const val DEFAULT_SERVER_ID: Long = 1753312926L
        const val STATUS_ONLINE = "Online"
        const val STATUS_RECORDING = "Recording"
        const val STATUS_OFFLINE = "Offline"
    }
}
