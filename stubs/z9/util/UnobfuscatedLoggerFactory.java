/* Stand-in for the host platform's z9.util.UnobfuscatedLoggerFactory: names the logger by the given package and class name. */
package z9.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class UnobfuscatedLoggerFactory {
    private UnobfuscatedLoggerFactory() {
    }

    public static Logger getLogger(Class<?> clazz, String packageName, String className) {
        return LogManager.getLogger(packageName + "." + className);
    }
}
