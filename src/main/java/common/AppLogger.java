/*
 * Writes the program's messages through one java.util.logging logger, which init points at an
 * appending log file; the three level helpers funnel into log.
 */
package common;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * The program's log file; levels 0 = error, 1 = warning, 2 = info.
 */
public class AppLogger {

	private static final Logger logger = Logger.getLogger("reader-app");

	public static void init(String logFile) {
		try {
			// The true flag appends to an existing file rather than truncating it on each start.
			FileHandler handler = new FileHandler(logFile, true);
			handler.setFormatter(new SimpleFormatter());
			logger.addHandler(handler);
			// Once the file handler is in place, output stops going to the parent console handlers
			// as well.
			logger.setUseParentHandlers(false);
		} catch (IOException e) {
			// On failure the logger keeps its default handlers, so messages are not lost and init
			// does not throw.
			System.err.println("Unable to open log file " + logFile + ": " + e.getMessage());
		}
	}

	public static void log(short level, String message) {
		// Only 0 and 1 are special; any other value, such as 7, logs at INFO.
		logger.log(level == 0 ? Level.SEVERE : level == 1 ? Level.WARNING : Level.INFO, message);
	}

	public static void info(String message) {
		log((short) 2, message);
	}

	public static void warn(String message) {
		log((short) 1, message);
	}

	public static void error(String message) {
		log((short) 0, message);
	}
}
