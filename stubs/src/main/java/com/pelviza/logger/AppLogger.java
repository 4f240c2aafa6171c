/*
 * Stands in for the application logger of the XBee library's maker (outside code, not served by any
 * registry). Writes each line to the console.
 */
package com.pelviza.logger;

import java.time.LocalTime;

/**
 * Console logger with static methods only.
 */
public class AppLogger {

	private AppLogger() {
	}

	/**
	 * Logs an error with its cause.
	 *
	 * @param msg message, may be null.
	 * @param t cause, may be null.
	 * @param c class that logs.
	 */
	public static void logError(String msg, Throwable t, Class<?> c) {
		print(System.err, "ERROR", msg, c);
		if (t != null)
			t.printStackTrace(System.err);
	}

	/**
	 * Logs an error.
	 *
	 * @param msg message.
	 * @param c class that logs.
	 */
	public static void logError(String msg, Class<?> c) {
		print(System.err, "ERROR", msg, c);
	}

	/**
	 * Logs a debug line.
	 *
	 * @param msg message.
	 * @param c class that logs.
	 */
	public static void logDebug(String msg, Class<?> c) {
		print(System.out, "DEBUG", msg, c);
	}

	/**
	 * Logs an information line.
	 *
	 * @param msg message.
	 * @param c class that logs.
	 */
	public static void logInfo(String msg, Class<?> c) {
		print(System.out, "INFO", msg, c);
	}

	private static void print(java.io.PrintStream out, String level, String msg, Class<?> c) {
		out.println(LocalTime.now() + " " + level + " [" + (c == null ? "-" : c.getSimpleName()) + "] " + msg);
	}
}
