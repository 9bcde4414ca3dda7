package z9.drivers.video.ipro

/**
 * Driver-local mutable state kept for a VMS.
 *
 *  - [lastApiSuccessMs]: time of the last successful API call.
 *  - [statusWarningLogged]: whether the status warning has already been logged.
 */
class VideoInsightVMSExt {
	/**
	 * Volatile makes writes visible across threads, but read-modify-write is not atomic.
	 */
	@Volatile
	var lastApiSuccessMs: Long = 0L

	@Volatile
	var statusWarningLogged: Boolean = false
}
