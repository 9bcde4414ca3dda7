/*
 * Starts the simulator from the command line. It parses the options, builds a config and a camera
 * model, starts the server, then blocks the main thread for good. Three fixed cameras cover the
 * online, recording and offline states, and generic cameras are added only when a larger total is
 * requested. A JVM shutdown hook stops the server, and any startup failure is logged as fatal and
 * ends the process with status 1.
 */
package z9.drivers.video.ipro.api_sim

import kotlin.system.exitProcess

import org.apache.commons.cli.CommandLine
import org.apache.commons.cli.CommandLineParser
import org.apache.commons.cli.GnuParser
import org.apache.commons.cli.HelpFormatter
import org.apache.commons.cli.Options
import org.apache.commons.cli.UnrecognizedOptionException
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

import z9.drivers.video.ipro.api_sim.SimVideoInsightCamera.Companion.STATUS_OFFLINE
import z9.drivers.video.ipro.api_sim.SimVideoInsightCamera.Companion.STATUS_ONLINE
import z9.drivers.video.ipro.api_sim.SimVideoInsightCamera.Companion.STATUS_RECORDING
import z9.util.Logging

private val logger: Logger = LogManager.getLogger(VideoInsightSimMain::class.java)

object VideoInsightSimMain {

    private const val APP_NAME = "VideoInsightSim"

    @JvmStatic
    fun main(args: Array<String>) {
        try {
            val options = Options()
            options.addOption("port", true, "HTTP listen port (default 4401)")
            options.addOption("httpsPort", true, "HTTPS listen port (default 4402, -1 disables)")
            options.addOption("username", true, "Basic-auth username the simulator accepts (default admin)")
            options.addOption("password", true, "Basic-auth password the simulator accepts (default testpass)")
            options.addOption("cameras", true, "Total number of simulated cameras (default 3)")

            val parser: CommandLineParser = GnuParser()
            val cmd: CommandLine = try {
                parser.parse(options, args)
            } catch (e: UnrecognizedOptionException) {
                HelpFormatter().printHelp(APP_NAME, options)
                throw e
            }

            Logging.redirectJulLogging()

            // A missing or non-numeric value falls back to the default instead of failing, while
            // any integer, negative ones included, passes through unchecked.
            val port = cmd.getOptionValue("port")?.toIntOrNull() ?: 4401
            val httpsPort = cmd.getOptionValue("httpsPort")?.toIntOrNull() ?: 4402
            // Blank values count as absent, so an empty username or password is never configured.
            val username = cmd.getOptionValue("username")?.takeIf { it.isNotBlank() } ?: "admin"
            val password = cmd.getOptionValue("password")?.takeIf { it.isNotBlank() } ?: "testpass"
            val config = VideoInsightApiSimConfig(
                listenPort = port,
                httpsListenPort = httpsPort,
                validUsername = username,
                validPassword = password,
            )

            val model = VideoInsightApiSimModel()
            model.cameras.add(SimVideoInsightCamera(1001L, "Front Entrance", status = STATUS_ONLINE))
            model.cameras.add(SimVideoInsightCamera(1002L, "Parking Garage", status = STATUS_RECORDING))
            model.cameras.add(SimVideoInsightCamera(1003L, "Lobby", status = STATUS_OFFLINE))
            val total = cmd.getOptionValue("cameras")?.toIntOrNull() ?: 0
            // The loop starts at 3 because the fixed cameras already fill the first three slots.
            // With -cameras 5 it adds IDs 1004 and 1005, named Camera 4 and Camera 5, and a total
            // of 3 or less adds none.
            for (i in 3 until total) {
                model.cameras.add(SimVideoInsightCamera(1001L + i, "Camera ${i + 1}"))
            }

            val sim = VideoInsightApiSim(config, model)
            sim.start()
            logger.info(
                "VideoInsightSim listening on http ${config.listenPort} / https ${config.httpsListenPort} " +
                    "(user=${config.validUsername}, cameras=${model.cameras.size})"
            )
            logger.info("  authenticate: POST http://localhost:{}/api/v2/authenticate?expiresInMinutes=60  (HTTP Basic)", config.listenPort)
            logger.info("  cameras:      GET  http://localhost:{}/api/v2/cameras?userToken=<token>", config.listenPort)
            logger.info("  live mp4:     GET  http://localhost:{}/api/v1/mp4/1001/live/start?userToken=<token>&streamId=demo", config.listenPort)

            Runtime.getRuntime().addShutdownHook(Thread { sim.stop() })
            // Joining the current thread never returns, which keeps main alive while the server
            // runs. Only a JVM shutdown ends it, and that runs the hook that stops the simulator.
            Thread.currentThread().join()
        } catch (t: Throwable) {
            logger.fatal(t, t)
            exitProcess(1)
        }
    }
}
