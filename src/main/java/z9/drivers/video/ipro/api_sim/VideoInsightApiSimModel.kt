package z9.drivers.video.ipro.api_sim

import java.util.Collections

/**
 * Shared mutable state for a [VideoInsightApiSim] instance: the simulated camera
 * inventory, the token store and open-stream table, plus request counters and
 * fault-injection switches.
 */
class VideoInsightApiSimModel {

    val tokens: MutableMap<String, Long> = Collections.synchronizedMap(HashMap())

    val openStreams: MutableMap<String, Long> = Collections.synchronizedMap(HashMap())

    /**
     * Single calls are synchronized; iterating over this list also needs synchronized(cameras) to
     * exclude concurrent adds.
     */
    val cameras: MutableList<SimVideoInsightCamera> = Collections.synchronizedList(ArrayList())

    // ---- counters ----
    @Volatile
    var authenticateCount = 0
    /**
     * Volatile gives cross-thread visibility only; concurrent increments need outside locking to
     * stay exact.
     */
    @Volatile
    var listCamerasRequestCount = 0
    @Volatile
    var serverStatusRequestCount = 0
    @Volatile
    var cameraStatusRequestCount = 0
    @Volatile
    var liveStartCount = 0
    @Volatile
    var keepaliveCount = 0
    @Volatile
    var liveCloseCount = 0
    @Volatile
    var playbackStartCount = 0

    // ---- fault injection ----
    @Volatile
    var expireTokensOnNextUse = false
    @Volatile
    var failStatusEndpoints = false

    /**
     * Returns null when no camera matches; with duplicate IDs the earliest added wins.
     */
    fun findCamera(cameraId: Long): SimVideoInsightCamera? =
        cameras.firstOrNull { it.cameraID == cameraId }
}
