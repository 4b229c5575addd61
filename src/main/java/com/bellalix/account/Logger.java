/*
 * Writes timestamped messages and exception stack traces to standard error. The stats and debug
 * methods all forward to the matching log overload, and each log call builds a new prefix holding
 * the current date and time.
 */
package com.bellalix.account;

import java.util.Date;

public class Logger {
	public static void stats(final String str) {
		log(str);
	}

	public static void debug(final String str, final Exception e) {
		log(str, e);
	}
	
	public static void debug(final Exception e) {
		log(e);
	}
	
	public static void debug(final String str) {
		log(str);
	}

	protected static String buildLogPrefix() {
		StringBuffer b = new StringBuffer();

		b.append("[");
		b.append((new Date()).toString());
		b.append("] ");
		b.append("BrowserHawk Reports: ");

		return b.toString();
	}


	public static void log (final String str, final Exception e) {
		System.err.print(buildLogPrefix());
		System.err.println(str);
		e.printStackTrace(System.err);
	}


	public static void log (final Exception e) {
		// Uses println here, unlike the other overloads, so the prefix sits on its own line above
		// the stack trace.
		System.err.println(buildLogPrefix());
		e.printStackTrace(System.err);
	}


	public static void log (final String str) {
		System.err.print(buildLogPrefix());
		System.err.println(str);
	}
}
