/*
 * End-to-end Robolectric tests of the app's connection flow. They launch MainActivity through
 * Host, tap a group, and report Wi-Fi states by broadcast. They fire audio and server events
 * through AudioEventDispatcher and check the service's state machine, the views, the stream shadow
 * and the Wi-Fi configs. Work on the Wi-Fi controller thread is awaited with waitUntil. Delayed
 * state-machine work is advanced one second at a time with tick. Each test sets controller, and
 * tearDown pauses, stops and destroys it so no activity carries over to the next test.
 */
package de.meldarix.smartbox.observer

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.GridView
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.navigation.findNavController
import at.cynevo.voiceguidesdk.AudioEventDispatcher
import audiostreamer.ShadowAudioStreamer
import com.google.android.material.bottomnavigation.BottomNavigationView
import de.meldarix.smartbox.observer.connection.VOICEGUIDE_STATES
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Jobs 2 to 11: from a tap on a group to a live, recreated connection. */
@RunWith(RobolectricTestRunner::class)
class ConnectionTest {
    private val app = RuntimeEnvironment.getApplication()
    private val wifiManager = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
    /**
     * Events sent through this instance reach the running connection service, as the state checks
     * after each notify show.
     */
    private val dispatcher = AudioEventDispatcher()
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val service get() = activity.connectionLogicService
    /**
     * Read again on every use, so it follows the streamer of the SDK that is current at the time
     * of the call.
     */
    private val streamer get() = Shadow.extract<ShadowAudioStreamer>(service.voiceGuideManagerProvider.audioStreamerSdk.audioStreamer)
    private val texts get() = Host.texts(activity.window.decorView)
    private val navController get() = activity.findNavController(R.id.nav_host_fragment)

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
    }

    /** The controller thread runs on its own; its work is awaited with the looper idled. */
    private fun waitUntil(what: String, check: () -> Boolean) {
        // Polls for up to 40 seconds before the test fails with the name of what it waited for.
        val end = System.currentTimeMillis() + 40000
        while (!check()) {
            // The controller thread posts its results to the main looper, so the looper is idled
            // on every pass or the condition could never come true.
            Host.idle()
            assertTrue("timed out: $what", System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
        // Runs work that the final change queued, so the assertions after waitUntil see a settled
        // state.
        Host.idle()
    }

    /** Wi-Fi reports this SSID in this state, as the platform's broadcast. */
    private fun reportWifi(ssid: String, state: NetworkInfo.State) {
        val network = Host.setWifi(ssid, state)
        // Set in the shadow first and then broadcast, so a receiver that reads the current Wi-Fi
        // sees the same state as the broadcast.
        app.sendBroadcast(Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, network))
        Host.idle()
    }

    private fun groupButton(index: Int) = activity.findViewById<GridView>(R.id.gridview).getChildAt(index) as Button

    private fun openGroup2() {
        groupButton(1).performClick()
        Host.idle()
        // The group's network is enabled on the controller thread, so the tap alone does not
        // finish the join.
        waitUntil("network enabled") { shadowOf(wifiManager).lastEnabledNetwork != null }
    }

    private fun connectGroup2() {
        openGroup2()
        reportWifi("Smartbox-Group-2", NetworkInfo.State.CONNECTED)
        waitUntil("connected") { service.state == VOICEGUIDE_STATES.CONNECTED }
    }

    /**
     * The drawable resource the background was built from, used to tell the button colours apart.
     */
    private fun backgroundRes(view: View) = shadowOf(view.background).createdFromResId

    /**
     * Advances the main looper by one second of its own clock and runs the delayed tasks that fall
     * due, among them the state machine's tick.
     */
    private fun tick() = shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    private fun clickDialogButton(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        Host.idle()
    }

    @Test
    fun groupsGridHasOneButtonPerHotspotColouredForTheRunningGroup() {
        controller = Host.launch()
        val grid = activity.findViewById<GridView>(R.id.gridview)
        // One button per group, labelled 1 to 4.
        assertEquals(listOf("1", "2", "3", "4"), (0 until grid.childCount).map { (grid.getChildAt(it) as Button).text.toString() })
        assertEquals(R.drawable.round_button, backgroundRes(groupButton(1)))

        connectGroup2()
        activity.onBackPressed()
        Host.idle()
        // After going back, only the connected group's button shows the success colour.
        assertEquals(R.drawable.round_button_success, backgroundRes(groupButton(1)))
        assertEquals(R.drawable.round_button, backgroundRes(groupButton(0)))
        dispatcher.notifyMuteStateChange(true)
        Host.idle()
        // A mute turns the running group's button to the warning colour.
        assertEquals(R.drawable.round_button_warning, backgroundRes(groupButton(1)))
    }

    @Test
    fun openingAGroupJoinsItsNetworkAndConnectedStartsTheStream() {
        controller = Host.launch()
        openGroup2()
        assertEquals(VOICEGUIDE_STATES.TRY_CONNECTING, service.state)
        assertEquals("Smartbox-Group-2", service.audioGroup?.ssid)
        val config = wifiManager.configuredNetworks.single()
        assertEquals("\"Smartbox-Group-2\"", config.SSID)
        assertEquals("\"observer-0002\"", config.preSharedKey)
        // The second value is the flag enableNetwork received together with the id.
        assertEquals(config.networkId to true, shadowOf(wifiManager).lastEnabledNetwork.let { it.first to it.second })
        assertEquals(listOf("Group 2", "Connecting…", "Groups", "Settings", "About"), texts)

        assertFalse(streamer.started)
        reportWifi("Smartbox-Group-2", NetworkInfo.State.CONNECTED)
        waitUntil("connected") { service.state == VOICEGUIDE_STATES.CONNECTED }
        assertTrue(streamer.started)
        var checks = 0
        // Wraps the tick callback to count how often the state machine is checked.
        service.checkStateMachineCallback = Runnable { checks++; service.checkStateMachine() }
        assertEquals(listOf("Group 2", "Connected", "Disconnect", "Groups", "Settings", "About"), texts)
        val navView = activity.findViewById<BottomNavigationView>(R.id.nav_view)
        assertEquals(ContextCompat.getColor(activity, R.color.colorSuccess),
            navView.itemTextColor!!.getColorForState(intArrayOf(android.R.attr.state_checked), 0))

        // A drop of the group's network stops the stream and starts connecting again.
        reportWifi("Smartbox-Group-2", NetworkInfo.State.DISCONNECTED)
        waitUntil("connecting again") { service.state == VOICEGUIDE_STATES.TRY_CONNECTING }
        assertFalse(streamer.started)
        // However often connecting starts again, one loop checks the state once a second.
        tick()
        tick()
        // Two ticks let any loops started by the reconnect settle before the count is taken.
        val settled = checks
        tick()
        // One more second adds exactly one check, so only one loop is left running.
        assertEquals(settled + 1, checks)
    }

    @Test
    fun audioEventsSwitchStateAndColours() {
        controller = Host.launch()
        connectGroup2()
        val mutedText = { activity.findViewById<android.widget.TextView>(R.id.mutedText) }

        dispatcher.notifyFirstAudioPackageReceived()
        Host.idle()
        // The first audio package moves CONNECTED on to CONNECTED_AND_STREAMING and hides the
        // notice.
        assertEquals(VOICEGUIDE_STATES.CONNECTED_AND_STREAMING, service.state)
        assertEquals(View.INVISIBLE, mutedText().visibility)

        dispatcher.notifyMuteStateChange(true)
        Host.idle()
        assertEquals(VOICEGUIDE_STATES.AUDIO_MUTED, service.state)
        assertEquals(activity.getString(R.string.audioMuted), mutedText().text.toString())
        assertEquals(R.drawable.round_button_warning, backgroundRes(activity.findViewById(R.id.disconnect_button)))

        dispatcher.notifyMuteStateChange(false)
        Host.idle()
        assertEquals(VOICEGUIDE_STATES.CONNECTED_AND_STREAMING, service.state)
        assertEquals(View.INVISIBLE, mutedText().visibility)
        assertEquals(R.drawable.round_button_success, backgroundRes(activity.findViewById(R.id.disconnect_button)))

        // No SIM is ready here, so no mobile-data check: the no-audio warning shows.
        dispatcher.notifyNoAudioPackagesReceivedSince(5f)
        Host.idle()
        assertEquals(VOICEGUIDE_STATES.NO_AUDIO_DATA, service.state)
        assertEquals(activity.getString(R.string.noAudioData), mutedText().text.toString())
        // Muting is not a way out of NO_AUDIO_DATA; the next audio package is.
        dispatcher.notifyMuteStateChange(true)
        // Checked without idling, because the state must not change from the mute call itself.
        assertEquals(VOICEGUIDE_STATES.NO_AUDIO_DATA, service.state)
        dispatcher.notifyFirstAudioPackageReceived()
        Host.idle()
        assertEquals(VOICEGUIDE_STATES.CONNECTED_AND_STREAMING, service.state)
        // The swapped views stay inside the detail: the navigation keeps one entry for it.
        assertEquals(1, activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.backStackEntryCount)

        // The box's mute bit is polled by the state machine's tick.
        streamer.setAudioMuteBit(true)
        // The bit is set on the shadow, not sent as an event, so only the tick's poll can pick it
        // up.
        tick()
        assertEquals(VOICEGUIDE_STATES.AUDIO_MUTED, service.state)
    }

    @Test
    fun boxNotFoundAfterFifteenSecondsAndItsButtonGoesBack() {
        controller = Host.launch()
        openGroup2()
        tick()
        assertEquals(VOICEGUIDE_STATES.TRY_CONNECTING, service.state)

        // Moves the start back 16 seconds, past the 15 seconds the test name gives, so the next
        // tick gives up.
        service.startConnectionTimeout = System.nanoTime() - Duration.ofSeconds(16).toNanos()
        tick()
        assertEquals(VOICEGUIDE_STATES.BOX_NOT_FOUND, service.state)
        assertEquals(listOf("Group 2", activity.getString(R.string.boxNotFound), "Back", "Groups", "Settings", "About"), texts)

        // The failure view's button goes back to the groups and drops the group.
        activity.findViewById<Button>(R.id.disconnect_button).performClick()
        Host.idle()
        assertEquals(R.id.navigation_groups, navController.currentDestination?.id)
        assertEquals(VOICEGUIDE_STATES.IDLE, service.state)
        assertNull(service.audioGroup)
    }

    @Test
    fun rmcCommandShowsLanguagesAndPickingOneSetsTheChannel() {
        controller = Host.launch()
        connectGroup2()
        val container = activity.findViewById<View>(R.id.rmcContainer)
        assertEquals(View.GONE, container.visibility)

        // A server command with state true shows the language picker with the listed codes.
        dispatcher.notifyServerCommandReceived("""{"type":"rmc","cmd":"active","state":true,"langs":["de","en"]}""")
        Host.idle()
        assertEquals(View.VISIBLE, container.visibility)
        val spinner = activity.findViewById<Spinner>(R.id.langSelectionPopup)
        // The codes are shown as language names, in the order sent.
        assertEquals(listOf("German", "English"), (0 until spinner.adapter.count).map { spinner.adapter.getItem(it) })
        spinner.setSelection(1)
        Host.idle()
        // Picking entry 1 sets channel 1 on the streamer.
        assertEquals(1, streamer.channelId)

        dispatcher.notifyServerCommandReceived("""{"type":"rmc","cmd":"active","state":false}""")
        Host.idle()
        assertEquals(View.GONE, container.visibility)
        // An inactive command hides the picker and resets the channel to 0.
        assertEquals(0, streamer.channelId)
    }

    @Test
    fun volumeBarSetsMusicVolumeAndIconAndFollowsSystemChanges() {
        controller = Host.launch()
        connectGroup2()
        val audioManager = activity.getSystemService(AudioManager::class.java)
        val bar = activity.findViewById<SeekBar>(R.id.volume_control)
        val icon = activity.findViewById<ImageView>(R.id.volume_icon)
        assertEquals(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), bar.max)

        // Volume 9 shows the up icon, 8 the down icon and 0 the mute icon, and each bar position
        // also sets the music volume.
        for ((volume, iconRes) in listOf(9 to R.drawable.ic_volume_up_black_24dp, 8 to R.drawable.ic_volume_down_black_24dp, 0 to R.drawable.ic_volume_mute_black_24dp)) {
            bar.progress = volume
            assertEquals(volume, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC))
            assertEquals(iconRes, backgroundRes(icon))
        }

        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0)
        // The system reports volume changes through this settings URI, so this notification makes
        // VolumeObserver read the new volume, 3.
        activity.contentResolver.notifyChange(Settings.System.getUriFor(Settings.System.VOLUME_SETTINGS_INT[AudioManager.STREAM_MUSIC]), null)
        Host.idle()
        assertEquals(3, bar.progress)
    }

    @Test
    fun disconnectAsksFirstThenClearsTheBindingAndStopsTheStream() {
        controller = Host.launch()
        connectGroup2()

        activity.findViewById<Button>(R.id.disconnect_button).performClick()
        Host.idle()
        // The negative answer keeps the connection and the detail view.
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(service.connected)
        assertEquals(R.id.groupDetail, navController.currentDestination?.id)

        // The title asks the same way.
        activity.findViewById<View>(R.id.toolbar_title).performClick()
        Host.idle()
        // The positive answer disconnects and goes back to the groups.
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals(R.id.navigation_groups, navController.currentDestination?.id)
        assertFalse(service.connected)
        assertEquals(VOICEGUIDE_STATES.IDLE, service.state)
        assertNull(service.audioGroup)
        assertFalse(streamer.started)
        // The network config is removed on the controller thread, after the view has already
        // switched.
        waitUntil("network removed") { wifiManager.configuredNetworks.isEmpty() }
    }

    @Test
    fun groupsTabReopensTheDetailAndReopeningKeepsTheLiveConnection() {
        controller = Host.launch()
        connectGroup2()
        val navView = activity.findViewById<BottomNavigationView>(R.id.nav_view)
        // Leaving the detail through another tab closes it.
        navView.selectedItemId = R.id.navigation_settings
        Host.idle()
        // The closed detail leaves the service no handler of its own.
        assertNull(service.stateChangedHandler)
        assertNull(service.rmcStateChangedHandler)
        navView.selectedItemId = R.id.navigation_groups
        Host.idle()
        // The groups tab opens the detail again while the service is connected.
        assertEquals(R.id.groupDetail, navController.currentDestination?.id)
        assertEquals(listOf("Group 2", "Connected", "Disconnect"), texts.take(3))

        activity.onBackPressed()
        Host.idle()
        assertEquals(R.id.navigation_groups, navController.currentDestination?.id)
        assertTrue(service.connected)
        val enabled = shadowOf(wifiManager).lastEnabledNetwork
        groupButton(1).performClick()
        Host.idle()
        assertEquals(VOICEGUIDE_STATES.CONNECTED, service.state)
        assertTrue(streamer.started)
        // The same pair object shows that reopening the group did not enable a network again.
        assertTrue(enabled === shadowOf(wifiManager).lastEnabledNetwork)
        assertEquals(listOf("Group 2", "Connected", "Disconnect"), texts.take(3))
    }

    @Test
    fun recreationRestoresTheParcelledConnectionState() {
        controller = Host.launch()
        connectGroup2()
        // Recreating the activity with the detail open must restore the connected view.
        controller.recreate()
        Host.idle()
        assertEquals(listOf("Group 2", "Connected", "Disconnect"), texts.take(3))
        // Only the new activity's volume observer is left registered.
        assertEquals(1, shadowOf(app.contentResolver).getContentObservers(Settings.System.CONTENT_URI).size)
        activity.onBackPressed()
        Host.idle()

        // Recreated a second time from the groups page, the service state and the button colour
        // must both come back.
        controller.recreate()
        Host.idle()
        assertTrue(service.connected)
        assertEquals(VOICEGUIDE_STATES.CONNECTED, service.state)
        assertEquals("Smartbox-Group-2", service.audioGroup?.ssid)
        assertEquals(R.drawable.round_button_success, backgroundRes(groupButton(1)))
    }
}
