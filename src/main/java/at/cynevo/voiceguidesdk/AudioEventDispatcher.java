/*
 * Declares native entry points for observer registration and for raising audio and server events,
 * implemented in the audioStreamer library that loads when the class initializes. The
 * AudioEventListener interface defines callbacks whose names and arguments mirror the notify
 * methods one for one.
 */
package at.cynevo.voiceguidesdk;

public class AudioEventDispatcher {


    public interface AudioEventListener {
        void notifyServerDiscovered(String type);

        void notifyFileAnalyticsEnabled(boolean enabled);

        void notifyAnalyticsRecords(String str);

        void firstAudioPackageReceived();

        void audioInterruptionBegan();

        void audioInterruptionEnd();

        /**
         * Gap in seconds as a float, so fractions of a second can be reported.
         */
        void noAudioPackagesReceivedSince(float seconds);

        void notifyMuteStateChange(boolean soundWasMuted);

        void notifyServerCommandReceived(String method);
    }

    public native void registerObserver(AudioEventListener listener);

    public native void removeObserver(AudioEventListener listener);

    public native void notifyServerDiscovered(String type);

    public native void notifyFileAnalyticsEnabled(boolean enabled);

    public native void notifyAnalyticsRecords(String records);

    public native void notifyMuteStateChange(boolean soundWasMuted);

    public native void notifyFirstAudioPackageReceived();

    public native void notifyServerCommandReceived(String method);

    public native void notifyAudioInterruptionBegan();

    public native void notifyAudioInterruptionEnd();

    public native void notifyNoAudioPackagesReceivedSince(float seconds);

    static {
        // Loading twice from the same class loader is a no-op, so sharing the library with
        // AudioStreamer is harmless; if it cannot be found, class initialization fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("audioStreamer");
    }
}
