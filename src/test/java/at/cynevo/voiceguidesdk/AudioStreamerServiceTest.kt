/*
 * Robolectric tests of the streamer service's lifecycle, of how the screen and headset broadcasts
 * reach lifecycle listeners, and of the wake locks in AppLifecycleCallbacks. The first test drives
 * the service by hand, from create through start commands to destroy. The second launches the app
 * through Host and sends broadcasts. The third builds its own AppLifecycleCallbacks and feeds it
 * activity start and stop events in sequence.
 */
package at.cynevo.voiceguidesdk

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import audiostreamer.ShadowAudioStreamer
import de.meldarix.smartbox.observer.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.util.ReflectionHelpers

/** Jobs 15 and 16: the streamer service, and the screen and headset broadcasts. */
@RunWith(RobolectricTestRunner::class)
class AudioStreamerServiceTest {
    /**
     * Shared by every test as the context for preferences, broadcasts and system services.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun serviceRunsInTheForegroundWithItsLocksAndStreamerUntilStopped() {
        // As in a new process: the install id is read from, or written to, the preferences.
        ReflectionHelpers.setStaticField(AudioStreamerService::class.java, "uniqueID", null)
        // create() runs onCreate, which must already have moved the service to the foreground and
        // taken its locks.
        val controller = Robolectric.buildService(AudioStreamerService::class.java).create()
        val service = controller.get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Smartbox Observer", notification.extras.getString(Notification.EXTRA_TITLE))
        // All three locks must be held at once while the service runs.
        assertTrue(service.wakeLock.isHeld && service.wifiLock.isHeld && service.multicastLock.isHeld)

        // The shadow records what the service did to its streamer, such as init and start.
        val streamer = Shadow.extract<ShadowAudioStreamer>(service.audioStreamer)
        assertTrue(streamer.initialized)
        val installId = app.getSharedPreferences("PREF_UNIQUE_ID", Context.MODE_PRIVATE).getString("PREF_UNIQUE_ID", null)
        // The first device-info entry is the install id that the service stored in preferences.
        assertEquals(installId, streamer.deviceInfo[0])
        ReflectionHelpers.setStaticField(AudioStreamerService::class.java, "uniqueID", null)
        // With the cached static cleared again, id() reads the preferences and returns the same
        // value, so the id survives a new process.
        assertEquals(installId, AudioStreamerService.id(app))

        // A null intent, as on a restart by the system, still answers START_STICKY.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1))
        // An unrelated action such as PLAY leaves the service running.
        service.onStartCommand(Intent("PLAY"), 0, 2)
        assertFalse(shadowOf(service).isStoppedBySelf)
        service.onStartCommand(Intent("STOPFOREGROUND_ACTION"), 0, 3)
        // STOPFOREGROUND_ACTION both leaves the foreground and stops the service.
        assertTrue(shadowOf(service).isStoppedBySelf && shadowOf(service).isForegroundStopped)

        // Marked as started so the destroy below has a running stream to stop.
        streamer.started = true
        controller.destroy()
        // Destroy must release every lock, stop the stream and drop the streamer reference.
        assertFalse(service.wakeLock.isHeld || service.wifiLock.isHeld || service.multicastLock.isHeld)
        assertFalse(streamer.started)
        assertNull(service.audioStreamer)
    }

    @Test
    fun screenAndHeadsetBroadcastsReachTheSdksLifecycleListeners() {
        val controller = Host.launch()
        // The SDK built by the launched app, reached through its connection service.
        val sdk = controller.get().connectionLogicService.voiceGuideManagerProvider.audioStreamerSdk
        // The app turns the display wake lock off, so the screen lock has no lock to take.
        sdk.lifecycleCallbacks.enableScreenLock()
        sdk.lifecycleCallbacks.disableScreenLock()
        val heard = mutableListOf<String>()
        sdk.lifecycleCallbacks.registerObserver(object : ILifecycleListener {
            override fun onHeadsetPlug(context: Context, intent: Intent) { heard += "headset" }
            override fun onScreenOn(context: Context, intent: Intent) { heard += "on" }
            override fun onScreenOff(context: Context, intent: Intent) { heard += "off" }
        })
        // Sent in this order, each with state 1; only the headset handler reads the extra.
        for (action in listOf(Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON, Intent.ACTION_HEADSET_PLUG)) {
            app.sendBroadcast(Intent(action).putExtra("state", 1))
        }
        // Broadcasts are delivered on the main looper, so it is idled before any check.
        Host.idle()
        // The added listener and the SDK's own logging both see the three events, in the order
        // they were sent.
        assertEquals(listOf("off", "on", "headset"), heard)
        assertEquals(listOf("screen off", "screen on", "headset plug, state 1"),
            ShadowLog.getLogsForTag("AudioStreamer").map { it.msg })

        // After the activity is gone, nothing more reaches them.
        controller.pause().stop().destroy()
        // This broadcast goes out after destroy, so the count staying at 3 shows that
        // unregistering worked.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        Host.idle()
        assertEquals(3, heard.size)
    }

    @Test
    fun proximityAndDimWakeLocksFollowTheForegroundAndTheScreen() {
        // A static switch; the finally block turns it off again so the other tests run without it.
        AudioStreamer.enableDisplayWakeLock(true)
        try {
            val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
            val callbacks = AppLifecycleCallbacks()
            // A bare SDK serves only as the listener here; it is never initialized.
            callbacks.init(activity, app, app.getSystemService(PowerManager::class.java), AudioStreamerSdk())
            // The latest wake lock created, taken right after init, is the dim screen lock.
            val dimLock = ShadowPowerManager.getLatestWakeLock()

            callbacks.enableScreenLock()
            // enableScreenLock takes the dim lock at once, but the callbacks' own wakeLock waits
            // until an activity has started.
            assertTrue(dimLock.isHeld)
            assertFalse(callbacks.wakeLock.isHeld)
            callbacks.onActivityStarted(activity)
            assertTrue(callbacks.wakeLock.isHeld)
            // The next activity starts before this one stops: the app stays in the foreground.
            val next = Robolectric.buildActivity(android.app.Activity::class.java).get()
            // With two activities started and one stopped, one is still started, so the lock stays
            // held.
            callbacks.onActivityStarted(next)
            callbacks.onActivityStopped(activity)
            assertTrue(callbacks.wakeLock.isHeld)

            app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
            Host.idle()
            // Turning the screen off while the app is in the foreground keeps the dim lock.
            assertTrue(dimLock.isHeld)

            callbacks.onActivityStopped(next)
            // The last stop puts the app in the background and releases both locks.
            assertFalse(callbacks.wakeLock.isHeld || dimLock.isHeld)
            callbacks.onDestroy()
        } finally {
            AudioStreamer.enableDisplayWakeLock(false)
        }
    }
}
