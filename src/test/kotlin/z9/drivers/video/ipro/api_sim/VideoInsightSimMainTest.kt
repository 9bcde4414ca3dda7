/*
 * Starts VideoInsightSimMain as a separate JVM process and checks it through its output and exit
 * status. startMain reuses the running JVM's executable and class path, so the program runs with
 * exactly the test's classes and resources. It also merges error output into standard output, so
 * one reader sees everything.
 */
package z9.drivers.video.ipro.api_sim

import java.time.Duration
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTimeoutPreemptively
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import z9.drivers.video.ipro.VideoInsightApiClient

/** The simulator program as its users start it: a JVM of its own. */
class VideoInsightSimMainTest {
    private fun startMain(vararg args: String): Process =
        ProcessBuilder(listOf(ProcessHandle.current().info().command().get(), "-cp", System.getProperty("java.class.path"),
            VideoInsightSimMain::class.java.name) + args)
            .redirectErrorStream(true)
            .start()

    @Test
    fun `starts with its options and serves HTTPS with the bundled keystore`() {
        val port = TestSim.freePort()
        val httpsPort = TestSim.freePort()
        val process = startMain("-port", "$port", "-httpsPort", "$httpsPort", "-password", "secret", "-cameras", "5")
        try {
            assertTimeoutPreemptively(Duration.ofSeconds(60)) {
                // lineSequence blocks until the listening line appears or the process's output
                // ends; the preemptive timeout stops the wait after 60 seconds.
                val lines = process.inputStream.bufferedReader().lineSequence()
                assertTrue(lines.any { it.contains("listening on http $port / https $httpsPort") })
            }
            // Uses the password given with -password and skips certificate checks, so the
            // certificate from the bundled keystore is accepted.
            val client = VideoInsightApiClient("https://localhost:$httpsPort", "admin", "secret", client = VideoInsightApiClient.sharedClient(false))
            // "-cameras 5" gives five cameras numbered from 1001.
            assertEquals(listOf(1001L, 1002L, 1003L, 1004L, 1005L), client.listCameras().map { it.cameraID })
        } finally {
            // destroy ends the server process, which would otherwise keep running after the test.
            process.destroy()
        }
    }

    @Test
    fun `an unknown option prints the usage and exits with status 1`() {
        val process = startMain("-bogus")
        // readText reads until the process closes its output, which happens once the program exits
        // after printing the usage.
        val output = process.inputStream.bufferedReader().readText()
        assertTrue(process.waitFor(60, TimeUnit.SECONDS))
        assertEquals(1, process.exitValue())
        assertTrue(output.contains("usage: VideoInsightSim"), output)
    }
}
