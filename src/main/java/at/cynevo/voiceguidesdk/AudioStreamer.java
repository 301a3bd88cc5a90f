/*
 * Java front end to the native audioStreamer library. Instance methods control one stream (start
 * and stop, mute, volume, channel, device info), and static methods set process-wide options such
 * as analytics, service discovery, location and the display wake lock. Native log text reaches
 * Java through logCallback, which forwards it to the logger chosen at construction.
 */
package at.cynevo.voiceguidesdk;

public class AudioStreamer {

    private ILogger log;

    public AudioStreamer() {
        log = new DefaultLogger();
    }

    /**
     * The logger should be non-null, since logCallback calls it without a check.
     */
    public AudioStreamer(ILogger logger) {
        log = logger;
    }

    private void logCallback(String text) {
        log.infoFromNative(text);
    }

    public native void init();

    public native void start(int port, int bufferSize, int samplerate, int channelCount, String ip);

    /**
     * Fills in a channel count of 1 and a fixed IP address for the full native start.
     */
    public void start(int port, int bufferSize, int samplerate) {
        this.start(port, bufferSize, samplerate, 1, "192.168.2.1");
    }

    public native void stop();

    public native void muteAudio(boolean mute);

    public native boolean isAudioMuted();

    public native boolean isAudioMuteBitEnabled();

    public native void setChannelId(int channelId);

    public static native void setUiAnalyticsEnabled(boolean enabled);
    public static native boolean isAnalyticsEnabled();
    public static native void setWriteablePath(String path);

    public static native void addAnalyticsRecordForRssi(double rssi);

    public static native void addAnalyticsRecordBattery(double percentage);

    /**
     * AppLifecycleCallbacks calls this on each screen on and screen off broadcast.
     */
    public static native void addAnalyticsRecordForScreen(boolean isOn);

    public static native void addAnalyticsRecordForBluetooth(boolean isOn);

    public static native void enableLocationServices(boolean enable);

    public static native boolean isLocationServicesEnabled();

    public static native void serviceDiscoveryEnable(boolean enable);

    public native void setDeviceInfo (String model, String hwId, String swVersionName, String audioStreamerVersion, String appName);

    public static native ServerInfo[] getDiscoveredServices();

    /**
     * AppLifecycleCallbacks reads this setting when its init runs, so it must be enabled before
     * that call for the wake locks to be created.
     */
    public static native void enableDisplayWakeLock(boolean enable);

    public static native boolean isDisplayWakeLockEnabled();

    public native void setVolume(float currentVolume);

    public native float getMaxVolume();

    public native void setMqttLoggingEnabled(boolean enableMQTTlogging);

    public native float getCurrentVolume();

    static {
        System.loadLibrary("audioStreamer");
    }
}
