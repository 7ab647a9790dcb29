/*
 * Log thresholds from OFF up to ALL; Main picks ALL, INFO or ERROR.
 */
package unnamed;

public enum LogLevel {
    OFF, ERROR, WARNING, INFO, DEBUG, ALL
}
