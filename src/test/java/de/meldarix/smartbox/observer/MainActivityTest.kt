/*
 * Starts MainActivity with Host.launch for each scenario, then checks what the screen shows, where
 * navigation leads, and what the system-service shadows record. Every launched controller is kept
 * in controllers, and activity, navView and navController always read from the last one, so a test
 * that relaunches works on the new activity without rewiring anything. The default shared
 * preferences carry stored settings from one launch to the next within a test. Host.idle follows
 * each click or navigation whose effect is posted to the main looper, so the assertions see the
 * finished result.
 */
package de.meldarix.smartbox.observer

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.location.LocationManager
import android.media.AudioManager
import android.os.Environment
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.ActionMenuView
import androidx.navigation.findNavController
import androidx.navigation.fragment.NavHostFragment
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import at.cynevo.voiceguidesdk.AudioStreamerService
import audiostreamer.ShadowAudioStreamer
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.security.Permission

/** Jobs 1, 8 (volume keys), 12, 13, 14 and 17: the start, the settings, about and loaner screens. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * Every controller launched in this test, in launch order; tearDown closes the ones still
     * alive.
     */
    private val controllers = mutableListOf<ActivityController<MainActivity>>()
    /**
     * These are getters, not stored values, so after a relaunch they resolve against the newest
     * controller's activity.
     */
    private val activity get() = controllers.last().get()
    private val navView get() = activity.findViewById<BottomNavigationView>(R.id.nav_view)
    private val navController get() = activity.findNavController(R.id.nav_host_fragment)

    @After
    fun tearDown() {
        // Activities that are already destroyed are skipped, which covers the one the loaner test
        // destroys itself before relaunching.
        controllers.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
    }

    private fun launch(): MainActivity {
        // The controller is added before returning, so activity already points at the new
        // instance.
        controllers += Host.launch()
        return activity
    }

    /**
     * Returns whatever the NavHostFragment currently shows. The cast is unchecked, so a wrong type
     * fails only where the caller uses the result.
     */
    private fun <T : PreferenceFragmentCompat> shownFragment(): T {
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        @Suppress("UNCHECKED_CAST")
        return host.childFragmentManager.primaryNavigationFragment as T
    }

    /** The titles of the menu that the action bar shows. */
    private fun actionBarMenuTitles(): List<String> {
        // Takes the first ActionMenuView in the tree, searching depth first. If none is found, the
        // !! fails the test.
        val menu = Host.find(activity.window.decorView, ActionMenuView::class.java)!!.menu
        return (0 until menu.size()).map { menu.getItem(it).title.toString() }
    }

    /**
     * Only visible, non-blank text views are counted, so a navigation bar set to GONE drops out of
     * the list.
     */
    private fun texts() = Host.texts(activity.window.decorView)

    /**
     * Index 1 of the pair filled in by getLocationInWindow is the y coordinate of the view's top
     * in window space.
     */
    private fun top(view: View) = IntArray(2).also { view.getLocationInWindow(it) }[1]

    /** Where the shown action bar ends in the window. */
    private fun actionBarBottom(): Int {
        // Asserting this first keeps a hidden bar's position from being used as a bound.
        assertTrue(activity.supportActionBar!!.isShowing)
        val bar = activity.findViewById<View>(androidx.appcompat.R.id.action_bar_container)
        return top(bar) + bar.height
    }

    @Test
    fun startShowsTheGroupsAsksForLocationAndInitialisesTheSdk() {
        // With the GPS provider off, the app is expected to show the locationServiceDisabled
        // dialog checked below.
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        launch()
        assertEquals(R.id.navigation_groups, navController.currentDestination?.id)
        assertEquals(View.VISIBLE, navView.visibility)
        // The four group tiles come first, then the bottom navigation's three labels, in drawing
        // order.
        assertEquals(listOf("1", "2", "3", "4", "Groups", "Settings", "About"), texts())
        // The action bar is hidden, and the grid starts at the top.
        assertEquals(0, top(activity.findViewById<GridView>(R.id.gridview)))
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))

        // The permission request is recorded as a started activity with this action. It is
        // consumed here so the settings intent can be read as the next one.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).nextStartedActivity.action)
        val gpsDialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.getString(R.string.locationServiceDisabled), shadowOf(gpsDialog).message.toString())
        // The GPS dialog is a framework AlertDialog, hence android.app's button constant. The
        // password dialog later is the appcompat one.
        gpsDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        Host.idle()
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        // The SDK is reached through the activity's connection service. The test expects it to
        // have started the streamer service, built the audio streamer and started the Wi-Fi
        // controller thread.
        val sdk = activity.connectionLogicService.voiceGuideManagerProvider.audioStreamerSdk
        assertEquals(AudioStreamerService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertNotNull(sdk.audioStreamer)
        assertTrue(sdk.wifiController.isAlive)
    }

    @Test
    fun savedAppearanceLanguageAndLoanerModeApplyAtStart() {
        // commit writes synchronously, so all three values are stored before launch reads them.
        prefs.edit().putString("appearance_preference", "dark").putString("language_preference", "de")
            .putBoolean("loaner_preference", true).commit()
        launch()
        // Both the process-wide default night mode and the activity's own configuration must
        // report dark.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertEquals(Configuration.UI_MODE_NIGHT_YES, activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
        // In loaner mode the bottom navigation is gone and its three items appear in the action
        // bar's menu, here with German titles.
        assertEquals(View.GONE, navView.visibility)
        assertTrue(activity.supportActionBar!!.isShowing)
        assertEquals(listOf("Gruppen", "Einstellungen", "Über"), actionBarMenuTitles())
    }

    @Test
    fun settingsSwitchAppearanceAndLanguage() {
        launch()
        // Setting the selected item navigates as a tap would; idle lets the fragment transaction
        // finish.
        navView.selectedItemId = R.id.navigation_settings
        Host.idle()
        // As the list's dialog does: the value is stored, and the listener applies it.
        fun choose(key: String, value: String) {
            // The fragment is looked up anew on each call, because a language change recreates the
            // activity and its fragments.
            val preference = shownFragment<PreferenceFragmentCompat>().findPreference<ListPreference>(key)!!
            preference.value = value
            // Asserting true means the listener, if there is one, accepted the value. Idle then
            // runs the posted theme or locale change.
            assertTrue(preference.callChangeListener(value))
            Host.idle()
        }
        // Read on demand, since the night bits change after each choice.
        val night = { activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK }
        choose("appearance_preference", "dark")
        assertEquals(Configuration.UI_MODE_NIGHT_YES, night())
        choose("appearance_preference", "light")
        assertEquals(Configuration.UI_MODE_NIGHT_NO, night())

        choose("language_preference", "de")
        // The first four texts are the two preferences' titles and summaries. Appearance still
        // reads Light from the earlier choice.
        assertEquals(listOf("Erscheinungsbild", "Hell", "Sprache", "Deutsch"), texts().take(4))
        // The recreated activity shows the action bar; both preferences lie below it, on the screen.
        val list = shownFragment<PreferenceFragmentCompat>().listView
        // There are exactly two rows. The first starts at or below the action bar's bottom and the
        // second ends within the list, so neither is covered or cut off.
        assertEquals(2, list.childCount)
        assertTrue(top(list.getChildAt(0)) >= actionBarBottom())
        assertTrue(top(list.getChildAt(1)) + list.getChildAt(1).height <= top(list) + list.height)
        choose("language_preference", "en")
        assertEquals(listOf("Appearance", "Light", "Language", "English"), texts().take(4))
    }

    /**
     * Finds the first EditText in the window of the most recent dialog.
     */
    private fun dialogEditText() = Host.find(ShadowDialog.getLatestDialog().window!!.decorView, EditText::class.java)!!

    /**
     * The first four clicks on the version row open nothing; the fifth opens the password dialog,
     * and its positive button submits the entered text.
     */
    private fun enterPassword(about: PreferenceFragmentCompat, password: String) {
        val version = about.findPreference<Preference>("version_preference")!!
        val before = ShadowDialog.getLatestDialog()
        repeat(4) { version.performClick() }
        // An identity comparison: the latest dialog is still the one from before, so the four
        // clicks opened no dialog.
        assertTrue(before === ShadowDialog.getLatestDialog())
        version.performClick()
        dialogEditText().setText(password)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.idle()
    }

    @Test
    fun aboutShowsTheVersionOpensItsPagesAndAsksForThePassword() {
        launch()
        navView.selectedItemId = R.id.navigation_about
        Host.idle()
        val about = shownFragment<PreferenceFragmentCompat>()
        // The version row's summary is the app's version name.
        assertEquals("4.5.7", about.findPreference<Preference>("version_preference")!!.summary)

        // For each page, the title and the HTML-rendered body are the first two shown texts, and
        // the back button returns to the about screen.
        for ((key, title, text) in listOf(
            Triple("terms_of_use", R.string.termsOfUse, R.string.termsOfUseText),
            Triple("privacy_policy", R.string.privacyPolicy, R.string.privacyPolicyText),
            Triple("notes_on_third_party_providers", R.string.notesOnThirdPartyProviders, R.string.notesOnThirdPartyProvidersText))) {
            about.findPreference<Preference>(key)!!.performClick()
            Host.idle()
            val shown = texts()
            assertEquals(activity.getString(title), shown[0])
            // The expected body is parsed with fromHtml the same way, so markup does not enter the
            // comparison.
            assertEquals(android.text.Html.fromHtml(activity.getString(text), 0).toString(), shown[1])
            activity.findViewById<View>(R.id.back_button).performClick()
            Host.idle()
            assertEquals(R.id.navigation_about, navController.currentDestination?.id)
        }

        // A wrong password only shows a toast and stays on the about screen. The accepted one
        // moves on to the loaner mode screen.
        enterPassword(about, "1234")
        assertEquals(activity.getString(R.string.wrongPassword), ShadowToast.getTextOfLatestToast())
        assertEquals(R.id.navigation_about, navController.currentDestination?.id)
        enterPassword(about, "2486")
        assertEquals(activity.getString(R.string.correctPassword), ShadowToast.getTextOfLatestToast())
        assertEquals(R.id.loanerMode, navController.currentDestination?.id)
    }

    @Test
    fun loanerSettingsSwitchModeDebugLauncherAndTailormadeVersion() {
        launch()
        navController.navigate(R.id.navigation_about)
        // Navigates directly, without taps, to the loaner screen by the about screen's action.
        navController.navigate(R.id.action_navigation_about_to_loanerMode)
        Host.idle()
        // Clicking the preference stores true and applies loaner mode at once, as the following
        // assertions check.
        shownFragment<PreferenceFragmentCompat>().findPreference<Preference>("loaner_preference")!!.performClick()
        Host.idle()
        assertTrue(prefs.getBoolean("loaner_preference", false))
        assertEquals(View.GONE, navView.visibility)
        assertEquals(listOf("Groups", "Settings", "About"), actionBarMenuTitles())
        // Focus loss collapses the status bar and keeps the immersive flags.
        activity.onWindowFocusChanged(false)
        // The immersive flag must survive focus loss, and the status bar collapse handler must
        // have been created.
        assertTrue(activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_IMMERSIVE != 0)
        assertNotNull(BlockStatusBar.collapseNotificationHandler)
        activity.onWindowFocusChanged(true)

        // Kept for the next start.
        controllers.last().pause().stop().destroy()
        // The relaunch reads the stored loaner flag. Because the action bar now shows, the grid
        // lies below it instead of at the top.
        launch()
        assertTrue(activity.loanerMode)
        assertEquals(View.GONE, navView.visibility)
        assertTrue(top(activity.findViewById<GridView>(R.id.gridview)) >= actionBarBottom())

        navController.navigate(R.id.navigation_about)
        navController.navigate(R.id.action_navigation_about_to_loanerMode)
        Host.idle()
        val loaner = shownFragment<PreferenceFragmentCompat>()
        val sdk = activity.connectionLogicService.voiceGuideManagerProvider.audioStreamerSdk
        loaner.findPreference<Preference>("enableMqttDebugMode")!!.performClick()
        // The debug mode switch is checked on the streamer's shadow rather than on the screen.
        assertTrue(Shadow.extract<ShadowAudioStreamer>(sdk.audioStreamer).mqttLoggingEnabled)

        loaner.findPreference<Preference>("open_launcher_settings_preference")!!.performClick()
        // Skips recorded permission requests until the first other started activity, which must be
        // a chooser wrapping a home intent. If there is none, first fails the test.
        val chooser = generateSequence { shadowOf(activity).nextStartedActivity }
            .first { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertTrue(chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.hasCategory(Intent.CATEGORY_HOME))

        loaner.findPreference<Preference>("open_tailormade_version_preference")!!.performClick()
        // Before the permission is granted, the click only requests write access with the
        // activity's request code, and no file is written yet.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(activity.PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE, request.requestCode)
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions.single())
        val file = java.io.File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "sceniclauncherapp.txt")
        assertFalse(file.exists())

        // The permission is granted, then the result is delivered by hand to the activity's
        // callback.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The app exits after writing; the test's JVM must not.
        System.setSecurityManager(object : SecurityManager() {
            // Every other permission check passes; only an exit throws, which stops the callback
            // at the app's exit call.
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        try {
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        } finally {
            // Reset in finally, so the exit behaviour is restored even if the callback throws.
            System.setSecurityManager(null)
        }
        // The callback writes one line naming a package, releases the SDK's streamer and Wi-Fi
        // controller, and finishes the activity.
        assertEquals("com.scenictours.tailormadefull\n", file.readText())
        assertNull(sdk.audioStreamer)
        assertNull(sdk.wifiController)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun volumeKeysStepATwentiethOfTheMaximumInLoanerModeOnly() {
        val audioManager = app.getSystemService(AudioManager::class.java)
        // With a maximum of 100, one step is 5, a twentieth.
        shadowOf(audioManager).setStreamMaxVolume(100)
        launch()
        // Outside loaner mode the key is not consumed and the volume stays at 0.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)))
        assertEquals(0, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC))

        activity.toggleLoanerMode(true)
        val press = { key: Int -> assertTrue(activity.onKeyDown(key, KeyEvent(KeyEvent.ACTION_DOWN, key))); audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) }
        // Starting from 0, one press gives 5. From 97, up gives 100, not 102, because the step is
        // clamped at the maximum. From 100, down gives 95, and from 3, down gives 0, clamped at
        // zero.
        assertEquals(5, press(KeyEvent.KEYCODE_VOLUME_UP))
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 97, 0)
        assertEquals(100, press(KeyEvent.KEYCODE_VOLUME_UP))
        assertEquals(95, press(KeyEvent.KEYCODE_VOLUME_DOWN))
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0)
        assertEquals(0, press(KeyEvent.KEYCODE_VOLUME_DOWN))
    }

    @Test
    fun mainViewClickListenerRebuildsTheMainViewAndTheWatcherEnablesAt2020() {
        launch()
        val oldNavView = navView
        // The click rebuilds the main view, so navView is a new instance afterwards that shows the
        // same texts.
        MainViewClickListener(activity).onClick(oldNavView)
        Host.idle()
        assertNotSame(oldNavView, navView)
        assertEquals(listOf("1", "2", "3", "4", "Groups", "Settings", "About"), texts())

        val text = EditText(activity)
        val button = Button(activity).apply { isEnabled = false }
        text.addTextChangedListener(ButtonEnablingTextWatcher(text, button))
        // "1920 2020" keeps the button disabled, while " 2020-05" enables it. Clearing the text
        // afterwards leaves the button enabled.
        text.setText("1920 2020")
        assertFalse(button.isEnabled)
        text.setText(" 2020-05")
        assertTrue(button.isEnabled)
        text.setText("")
        assertTrue(button.isEnabled)
    }
}
