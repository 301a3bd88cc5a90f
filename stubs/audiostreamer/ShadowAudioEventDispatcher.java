/*
 * Stand-in for the native library libaudioStreamer, which can't be had here: the event side of
 * its audio engine, as a Robolectric shadow of AudioEventDispatcher. It keeps one process-wide
 * list of the registered listeners, and each notify method calls the matching listener method on
 * every one of them, as the engine does when the box's stream brings an event.
 */
package audiostreamer;

import at.cynevo.voiceguidesdk.AudioEventDispatcher;
import at.cynevo.voiceguidesdk.AudioEventDispatcher.AudioEventListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

@Implements(AudioEventDispatcher.class)
public class ShadowAudioEventDispatcher {
    private static final List<AudioEventListener> listeners = new CopyOnWriteArrayList<>();

    private static void notifyAll(Consumer<AudioEventListener> event) {
        for (AudioEventListener listener : listeners) {
            event.accept(listener);
        }
    }

    @Implementation
    protected void registerObserver(AudioEventListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Implementation
    protected void removeObserver(AudioEventListener listener) {
        listeners.remove(listener);
    }

    @Implementation
    protected void notifyServerDiscovered(String type) {
        notifyAll(l -> l.notifyServerDiscovered(type));
    }

    @Implementation
    protected void notifyFileAnalyticsEnabled(boolean enabled) {
        notifyAll(l -> l.notifyFileAnalyticsEnabled(enabled));
    }

    @Implementation
    protected void notifyAnalyticsRecords(String records) {
        notifyAll(l -> l.notifyAnalyticsRecords(records));
    }

    @Implementation
    protected void notifyMuteStateChange(boolean soundWasMuted) {
        notifyAll(l -> l.notifyMuteStateChange(soundWasMuted));
    }

    @Implementation
    protected void notifyFirstAudioPackageReceived() {
        notifyAll(AudioEventListener::firstAudioPackageReceived);
    }

    @Implementation
    protected void notifyServerCommandReceived(String method) {
        notifyAll(l -> l.notifyServerCommandReceived(method));
    }

    @Implementation
    protected void notifyAudioInterruptionBegan() {
        notifyAll(AudioEventListener::audioInterruptionBegan);
    }

    @Implementation
    protected void notifyAudioInterruptionEnd() {
        notifyAll(AudioEventListener::audioInterruptionEnd);
    }

    @Implementation
    protected void notifyNoAudioPackagesReceivedSince(float seconds) {
        notifyAll(l -> l.noAudioPackagesReceivedSince(seconds));
    }
}
