/* Stand-in for the host platform's z9.util.Logging: hands java.util.logging to log4j through log4j-jul. */
package z9.util;

import org.apache.logging.log4j.jul.Log4jBridgeHandler;

public final class Logging {
    private Logging() {
    }

    public static void redirectJulLogging() {
        Log4jBridgeHandler.install(true, null, true);
    }
}
