/*
 * Wraps the TeamCity server logger in static methods so plugin code can log without holding a
 * logger instance. Methods that take a String message add the "[XRAY] " prefix before delegating.
 * The overloads that take only an Object or a Throwable pass it through unchanged, with no prefix.
 * The private constructor blocks instantiation.
 */
package com.soldara.plugins.xrayteamcity.server;

import com.intellij.openapi.diagnostic.Logger;

import jetbrains.buildServer.log.Loggers;

import org.apache.log4j.Level;
import org.jetbrains.annotations.Nullable;

public class XrayLogger {

	/**
	 * Every method delegates to this single shared logger, so setLevel changes the level for all
	 * callers of this class.
	 */
	private static final Logger server = Loggers.SERVER;

	private XrayLogger() { }

	public static boolean isDebugEnabled() {
		return server.isDebugEnabled();
	}

	public static void debug(String message) {
		server.debug("[XRAY] " + message);
	}

	public static void debug(String message, Throwable throwable) {
		server.debug("[XRAY] " + message, throwable);
	}

	public static void error(String message) {
		server.error("[XRAY] " + message);
	}

	public static void error(String message, Throwable e) {
		server.error("[XRAY] " + message, e);
	}

	public static void error(String message, Throwable throwable, String... details) {
		server.error("[XRAY] " + message, throwable, details);
	}

	/**
	 * Passes the object straight through, so this output carries no "[XRAY] " prefix.
	 */
	public static void error(Object message) {
		server.error(message);
	}

	public static void error(String message, String... details) {
		server.error("[XRAY] " + message, details);
	}

	/**
	 * No prefix here, or in the other Throwable-only overloads, because there is no message string
	 * to prepend it to.
	 */
	public static void error(Throwable t) {
		server.error(t);
	}

	public static void info(String message) {
		server.info("[XRAY] " + message);
	}

	public static void info(Throwable t) {
		server.info(t);
	}

	public static void info(String message, Throwable throwable) {
		server.info("[XRAY] " + message, throwable);
	}

	public static void warn(String message) {
		server.warn("[XRAY] " + message);
	}

	public static void warn(Throwable t) {
		server.warn(t);
	}

	public static void warn(String message, Throwable throwable) {
		server.warn("[XRAY] " + message, throwable);
	}

	public static void setLevel(Level level) {
		server.setLevel(level);
	}

	public static void warnAndDebugDetails(String message, @Nullable Throwable t) {
		server.warnAndDebugDetails("[XRAY] " + message, t);
	}

	public static void infoAndDebugDetails(String message, @Nullable Throwable t) {
		server.infoAndDebugDetails("[XRAY] " + message, t);
	}

	/**
	 * Returns the logger's own result for the assertion, which callers can use to branch on the
	 * checked condition.
	 */
	public static boolean assertTrue(boolean value, Object message) {
		return server.assertTrue(value, message);
	}

	public static boolean assertTrue(boolean value) {
		return server.assertTrue(value);
	}
}
