/*
 * Prints printf-style messages filtered by one global level. Error messages end the process after
 * printing.
 */
package unnamed;

public final class Log {
	private static LogLevel level = LogLevel.OFF;

	public static void setLevel(LogLevel level) {
		Log.level = level;
	}

	public static void error(String format, Object... args) {
		log(LogLevel.ERROR, format, args);
	}
	public static void warn(String format, Object... args) {
		log(LogLevel.WARNING, format, args);
	}
	public static void info(String format, Object... args) {
		log(LogLevel.INFO, format, args);
	}
	public static void debug(String format, Object... args) {
		log(LogLevel.DEBUG, format, args);
	}

	private static void log(LogLevel logLevel, String format, Object...args) {
		// A message prints only when the configured level's ordinal is at least the message
		// level's ordinal.
		if (level.ordinal() >= logLevel.ordinal()) {
			switch (logLevel) {
				case ERROR: format = "Error  : " + format; break;
				case WARNING: format = "Warning: " + format; break;
			}

			// printf adds no line break, so callers must put "\n" in the format themselves.
			System.out.printf(format, args);

			if (logLevel == LogLevel.ERROR) System.exit(1);
		}
	}
}
