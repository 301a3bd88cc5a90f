package at.cynevo.voiceguidesdk;

/**
 * Logging sink with one method per level; DefaultLogger writes to Logcat.
 */
public interface ILogger {
    void info(String text);
    void error(String text);
    void warning(String text);
    /* logs messages that come from native code */
    void infoFromNative(String text);
}
