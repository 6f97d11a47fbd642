/*
 * Stand-in for the maker's helper library (not available): sets the root logback level from the
 * number of -v options.
 */
package net.falcioni.lib.util;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import org.slf4j.LoggerFactory;

public final class LogbackConfigurator {
    private LogbackConfigurator() {}

    /** 0: WARN, 1: INFO, 2: DEBUG, 3 or more: TRACE. */
    public static void configureLevel(int verbosity) {
        Level[] levels = {Level.WARN, Level.INFO, Level.DEBUG, Level.TRACE};
        Logger root = (Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
        root.setLevel(levels[Math.min(Math.max(verbosity, 0), levels.length - 1)]);
    }
}
