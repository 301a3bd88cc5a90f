/*
 * Stand-in for the native library libaudioStreamer, which can't be had here: its audio engine,
 * as a Robolectric shadow of AudioStreamer. It keeps the state that the streamer's calls write
 * and its getters read; it sends nothing over the network and plays nothing. The box's mute bit
 * comes from the stream, so a run sets it with setAudioMuteBit.
 */
package audiostreamer;

import at.cynevo.voiceguidesdk.AudioStreamer;
import at.cynevo.voiceguidesdk.ServerInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AudioStreamer.class)
public class ShadowAudioStreamer {
    private static boolean uiAnalyticsEnabled;
    private static String writeablePath;
    private static boolean locationServicesEnabled;
    private static boolean serviceDiscoveryEnabled;
    private static boolean displayWakeLockEnabled;

    public boolean initialized;
    public boolean started;
    public int port;
    public int bufferSize;
    public int samplerate;
    public int channelCount;
    public String ip;
    public boolean muted;
    public boolean muteBit;
    public int channelId;
    public float volume = 1f;
    public float maxVolume = 1f;
    public boolean mqttLoggingEnabled;
    public String[] deviceInfo;

    public void setAudioMuteBit(boolean muteBit) {
        this.muteBit = muteBit;
    }

    @Implementation
    protected void init() {
        initialized = true;
    }

    @Implementation
    protected void start(int port, int bufferSize, int samplerate, int channelCount, String ip) {
        this.port = port;
        this.bufferSize = bufferSize;
        this.samplerate = samplerate;
        this.channelCount = channelCount;
        this.ip = ip;
        started = true;
    }

    @Implementation
    protected void stop() {
        started = false;
    }

    @Implementation
    protected void muteAudio(boolean mute) {
        muted = mute;
    }

    @Implementation
    protected boolean isAudioMuted() {
        return muted;
    }

    @Implementation
    protected boolean isAudioMuteBitEnabled() {
        return muteBit;
    }

    @Implementation
    protected void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    @Implementation
    protected static void setUiAnalyticsEnabled(boolean enabled) {
        uiAnalyticsEnabled = enabled;
    }

    @Implementation
    protected static boolean isAnalyticsEnabled() {
        return uiAnalyticsEnabled;
    }

    @Implementation
    protected static void setWriteablePath(String path) {
        writeablePath = path;
    }

    @Implementation
    protected static void addAnalyticsRecordForRssi(double rssi) {
    }

    @Implementation
    protected static void addAnalyticsRecordBattery(double percentage) {
    }

    @Implementation
    protected static void addAnalyticsRecordForScreen(boolean isOn) {
    }

    @Implementation
    protected static void addAnalyticsRecordForBluetooth(boolean isOn) {
    }

    @Implementation
    protected static void enableLocationServices(boolean enable) {
        locationServicesEnabled = enable;
    }

    @Implementation
    protected static boolean isLocationServicesEnabled() {
        return locationServicesEnabled;
    }

    @Implementation
    protected static void serviceDiscoveryEnable(boolean enable) {
        serviceDiscoveryEnabled = enable;
    }

    @Implementation
    protected void setDeviceInfo(String model, String hwId, String swVersionName, String audioStreamerVersion, String appName) {
        deviceInfo = new String[] {model, hwId, swVersionName, audioStreamerVersion, appName};
    }

    /**
     * No box is discovered without a network.
     */
    @Implementation
    protected static ServerInfo[] getDiscoveredServices() {
        return new ServerInfo[0];
    }

    @Implementation
    protected static void enableDisplayWakeLock(boolean enable) {
        displayWakeLockEnabled = enable;
    }

    @Implementation
    protected static boolean isDisplayWakeLockEnabled() {
        return displayWakeLockEnabled;
    }

    @Implementation
    protected void setVolume(float currentVolume) {
        volume = Math.max(0f, Math.min(currentVolume, maxVolume));
    }

    @Implementation
    protected float getMaxVolume() {
        return maxVolume;
    }

    @Implementation
    protected void setMqttLoggingEnabled(boolean enableMQTTlogging) {
        mqttLoggingEnabled = enableMQTTlogging;
    }

    @Implementation
    protected float getCurrentVolume() {
        return volume;
    }
}
