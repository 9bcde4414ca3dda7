@file:JvmName("VideoInsightApiSimKt")

package z9.drivers.video.ipro.api_sim

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

/**
 * File-level logger filed under the VideoInsightApiSim class's log category.
 */
private val logger: Logger = LogManager.getLogger(VideoInsightApiSim::class.java)
