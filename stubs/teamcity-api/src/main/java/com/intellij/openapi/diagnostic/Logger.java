/* Stand-in for TeamCity's open API (the program that loads this plug-in): only what the plug-in and its host call. */
package com.intellij.openapi.diagnostic;

import org.apache.log4j.Level;

/** Logger facade handing every call on to log4j. */
public class Logger {
    private final org.apache.log4j.Logger log;

    /**
     * Wraps a log4j category of the given name directly; IntelliJ's real Logger is abstract and is
     * obtained through Logger.getInstance, which this stub does not offer.
     */
    public Logger(String category) {
        log = org.apache.log4j.Logger.getLogger(category);
    }

    public boolean isDebugEnabled() { return log.isDebugEnabled(); }
    public void debug(String message) { log.debug(message); }
    public void debug(String message, Throwable t) { log.debug(message, t); }
    public void info(String message) { log.info(message); }
    public void info(Throwable t) { log.info(t.getMessage(), t); }
    public void info(String message, Throwable t) { log.info(message, t); }
    public void warn(String message) { log.warn(message); }
    public void warn(Throwable t) { log.warn(t.getMessage(), t); }
    public void warn(String message, Throwable t) { log.warn(message, t); }
    public void error(Object message) { log.error(message); }
    public void error(String message) { log.error(message); }
    public void error(Throwable t) { log.error(t.getMessage(), t); }
    public void error(String message, Throwable t) { log.error(message, t); }
    public void error(String message, String... details) { log.error(message + " " + String.join(" ", details)); }
    public void error(String message, Throwable t, String... details) { log.error(message + " " + String.join(" ", details), t); }
    public void warnAndDebugDetails(String message, Throwable t) { log.warn(message); log.debug(message, t); }
    public void infoAndDebugDetails(String message, Throwable t) { log.info(message); log.debug(message, t); }
    public void setLevel(Level level) { log.setLevel(level); }

    public boolean assertTrue(boolean value, Object message) {
        if (!value) {
            log.error("Assertion failed: " + message);
        }
        return value;
    }

    public boolean assertTrue(boolean value) { return assertTrue(value, ""); }
}
