/*
 * Receives an informational event as a numeric code, an event name, a model, a version and a
 * message.
 */
package app.net;

public interface InfoLogger {
    void info(int code, String event, String model, String version, String message);
}
