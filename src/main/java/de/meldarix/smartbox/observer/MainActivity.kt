/*
 * Hosts the app's single screen. Before the base onCreate it applies the saved appearance,
 * language and loaner settings. It then restores or creates the ConnectionLogicService, builds the
 * bottom-navigation layout, and only then starts the streaming SDK and the service's connecting
 * state. Most audio callbacks from its dispatcher become state changes on that service, which is
 * parcelled into the saved state so a recreated activity picks it up. The loanerMode field drives
 * the immersive system UI, hides the bottom bar, collapses the status bar on focus loss and makes
 * the volume keys step the music stream directly.
 */
package de.meldarix.smartbox.observer

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.LocationManager
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.Log
import android.util.TypedValue
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.navigation.NavOptions
import androidx.navigation.findNavController
import androidx.navigation.ui.setupWithNavController
import androidx.preference.PreferenceManager

import at.cynevo.voiceguidesdk.AudioEventDispatcher
import at.cynevo.voiceguidesdk.AudioStreamer

import com.google.android.material.bottomnavigation.BottomNavigationView

import de.meldarix.smartbox.observer.audiogroup.AudioGroup
import de.meldarix.smartbox.observer.connection.ConnectionLogicService
import de.meldarix.smartbox.observer.volume.VolumeObserver

import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * Receives the SDK audio callbacks through the private dispatcher it registers with in
 * initAudioStreamerSdk and leaves in onDestroy.
 */
class MainActivity : AppCompatActivity(), AudioEventDispatcher.AudioEventListener {
    companion object {
        /**
         * Return values of requestLocationPermission; PERMISSION_CODE_ACCEPTED is also passed as
         * the request code when fine location is asked for.
         */
        const val PERMISSION_CODE_NOT_AVAILABLE = 0
        const val PERMISSION_CODE_ACCEPTED = 1
    }

    /**
     * Assigned in initAudioStreamerSdk before mainView runs, because the tab listener and onStart
     * read it; it is stored in and restored from the instance state.
     */
    lateinit var connectionLogicService: ConnectionLogicService
    /**
     * Assigned in createAssets, which onCreate calls after mainView; onKeyDown and onDestroy read
     * it, so it must be set before either runs.
     */
    lateinit var volumeObserver: VolumeObserver
    /**
     * Request code matched in onRequestPermissionsResult; a grant under it writes the default
     * launcher file.
     */
    var PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 0xBEEF
    /**
     * The true default is overwritten in applySavedSettings from the preference, whose own default
     * is false, before any layout is built.
     */
    var loanerMode: Boolean = true
    /**
     * Collapsed when the window loses focus in loaner mode and reset on focus changes outside it.
     */
    val blockStatusBar = BlockStatusBar(this, false)
    private val dispatcher = AudioEventDispatcher()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only request 5896 is handled: when it returns RESULT_OK, the Wi-Fi settings screen opens
        // under request code 5897, for which there is no branch here.
        when (requestCode) {
            5896 -> {
                fun goToWifiSettings() {
                    val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
                    startActivityForResult(intent, 5897)
                }

                if (resultCode == Activity.RESULT_OK) {
                    goToWifiSettings()
                }
            }

        }
    }

    /**
     * Builds or rebuilds the whole content view (bottom bar, nav controller, tab listener) and
     * then reapplies loaner mode, so the freshly inflated bar and container get the current
     * visibility and margin.
     */
    fun mainView() {
        // A rebuild inflates the layout's nav host again, so the old one must go first; one that
        // was restored after recreation is not in the layout yet and is reattached instead.
        supportFragmentManager.findFragmentById(R.id.nav_host_fragment)?.takeIf { it.isInLayout }?.let {
            supportFragmentManager.beginTransaction().remove(it).commitNow()
        }
        setContentView(R.layout.activity_main)

        val navView: BottomNavigationView = findViewById(R.id.nav_view)

        // Must follow setContentView, because the nav host is looked up in the newly inflated
        // layout.
        val navController = findNavController(R.id.nav_host_fragment)
        navView.setupWithNavController(navController)

        // Single-top, popping back to the graph's start destination while keeping it, so tab
        // switches do not stack up; e.g. start → groups → settings leaves start → settings.
        val navBuilder = NavOptions.Builder().setLaunchSingleTop(true)
        val navOptions = navBuilder.setPopUpTo(navController.graph.startDestination, false).build()

        // Replaces the listener that setupWithNavController installed, so that every tab navigates
        // with navOptions and the groups tab can reopen the detail view.
        navView.setOnNavigationItemSelectedListener(object :
            BottomNavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                // Items with no node in the graph return false, so the bar does not mark them
                // selected.
                return if(navController.graph.findNode(item.itemId) != null) {
                    // While the service reports a detail view, the groups tab opens groupDetail
                    // with the service's current audioGroup instead of the plain groups
                    // destination.
                    if(connectionLogicService.showingDetailView && item.itemId == R.id.navigation_groups)
                        navController.navigate(R.id.groupDetail, bundleOf("audiogroup" to connectionLogicService.audioGroup), navOptions)
                    else
                    navController.navigate(item.itemId, null, navOptions)
                    true
                } else false
            }
        })


        toggleLoanerMode(loanerMode)
    }

    /**
     * Order matters here. The theme and the saved night mode, locale and loaner flag are set
     * before super.onCreate so the first inflation uses them. The service must exist before
     * mainView, whose tab listener reads it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // On Q and newer, false is passed to the SDK's display wake lock switch.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            AudioStreamer.enableDisplayWakeLock(false)
        }
        setTheme(R.style.AppTheme)

        applySavedSettings()

        super.onCreate(savedInstanceState)

        setTransparentStatusBarOnly(this)

        supportActionBar?.setDisplayShowTitleEnabled(false)

        // After recreation, the service parcelled by onSaveInstanceState is reused instead of
        // creating a new one.
        if(savedInstanceState != null) {
            initAudioStreamerSdk(savedInstanceState.getParcelable("CONNECTION_LOGIC_SERVICE"))
        } else {
            initAudioStreamerSdk()
        }

        mainView()

        createAssets()

        // A missing coarse-location grant leads to requestLocationPermission, which checks and
        // asks for fine location itself; its return value is ignored here.
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            this.requestLocationPermission()
        }

        // The SDK is initialized with this activity and the service, then started, and only after
        // that does the service enter its connecting state.
        connectionLogicService.voiceGuideManagerProvider.audioStreamerSdk.initialize(this, connectionLogicService)
        connectionLogicService.voiceGuideManagerProvider.audioStreamerSdk.startService()

        connectionLogicService.activateTryConnectingState()
    }

    /*
    * User Permissions
    */

    fun requestLocationPermission(): Int {

        // Returns PERMISSION_CODE_ACCEPTED when fine location is already granted, otherwise
        // PERMISSION_CODE_NOT_AVAILABLE. The system request appears only when no rationale is
        // expected, and no rationale UI is shown here.
        return if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // Request fine location permission unless a rationale should be shown
            if(!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), PERMISSION_CODE_ACCEPTED)
            }
            PERMISSION_CODE_NOT_AVAILABLE
        } else {
            PERMISSION_CODE_ACCEPTED
        }
    }

    /*
    * Assets
    */

    private fun createAssets() {
        // The Handler is created on the main thread during onCreate, so observer callbacks are
        // posted there.
        volumeObserver = VolumeObserver(this, Handler())
        val cr = this.applicationContext.contentResolver
        // notifyForDescendants is true, so a change under any Settings.System URI reaches the
        // observer; onDestroy unregisters it.
        cr.registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver)
        val manager = this.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // With the GPS provider off, a non-cancelable dialog offers to open the location settings.
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            buildAlertMessageNoGps()
        }
    }

    override fun onStart() {
        super.onStart()
        try {
            // Replays the current state to whichever handler is registered, so views attached
            // since the last change show it; anything the handler throws is logged instead of
            // ending the activity.
            connectionLogicService.stateChangedHandler?.invoke(connectionLogicService.state)
        } catch (e: Exception) {
            Log.e("Fragment Exception", e.toString())
        }
    }

    override fun onStop() {
        super.onStop()
    }

    fun enableDebugMqttDebugMode() {
        connectionLogicService.voiceGuideManagerProvider.audioStreamerSdk.setMqttLoggingEnabled(true)
    }

    /*
     * Error State Alerts build logic
     */

    private fun buildAlertMessageNoGps() {
        // build & show settings dialog for location access
        try {
            // OK opens the system location settings and Cancel only closes the dialog; with
            // setCancelable(false), back does not dismiss it.
            val builder = AlertDialog.Builder(this)
            builder.setMessage(R.string.locationServiceDisabled)
                .setCancelable(false)
                .setPositiveButton(R.string.ok
                    ) { _, _ -> startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }
                .setNegativeButton(R.string.cancel
                    ) { dialog, _ -> dialog.cancel() }
            val alert = builder.create()
            alert.show()
        } catch (e: Exception) {
        }
    }

    fun buildAlertMessageMobileData() {
        // build & show confirmation dialog for disabling mobile data
        try {
            // Both buttons only close the dialog; neither one changes mobile data here.
            val builder = AlertDialog.Builder(this)
            builder.setTitle(getString(R.string.disableMobileData))
            builder.setMessage(R.string.doYouReallyWantToDisableMobileData)
                .setCancelable(false)
                .setPositiveButton(R.string.ok) { dialog, _ -> dialog.dismiss() }
                .setNegativeButton(R.string.cancel
                    ) { dialog, _ -> dialog.cancel() }
            val alert = builder.create()
            alert.show()
        } catch (e: Exception) {
        }
    }

    /*
     * View logic
     */

    fun toggleActionBar(visible: Boolean) {
        // The action bar follows visible only in loaner mode; outside it, the bar is always
        // hidden. Animation is off so the change shows at once.
        supportActionBar?.setShowHideAnimationEnabled(false)
        if(loanerMode) {
            if(visible) {
                supportActionBar?.show()
            } else {
                supportActionBar?.hide()
            }
        } else {
            supportActionBar?.hide()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        // Uses the bottom bar's menu resource, so option item ids double as navigation destination
        // ids in onOptionsItemSelected.
        inflater.inflate(R.menu.bottom_nav_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        item?.let {
            // Navigates to the destination whose id equals the item id; NavController.navigate
            // throws IllegalArgumentException for an id with no matching destination or action.
            findNavController(R.id.nav_host_fragment).navigate(it.itemId)
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        // In loaner mode, losing focus collapses the status bar at once, and the immersive flags
        // are set again on every focus change because the system clears them when the user reveals
        // the bars.
        if(loanerMode) {
            if(!hasFocus) {
                blockStatusBar.collapseNow()
            }
            toggleLoanerMode(loanerMode)
        } else {
            blockStatusBar.reset()
        }
    }

    /**
     * Stores the mode and sets the window flags. Loaner mode adds hide-navigation with immersive,
     * so the navigation bar stays hidden until the user swipes from an edge. Otherwise content
     * still lays out full-screen behind the bars. The bottom bar is shown only outside loaner
     * mode.
     */
    fun toggleLoanerMode(mode: Boolean) {
        loanerMode = mode
        val decorView = window.decorView
        if(loanerMode) {
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE
        } else {
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }

        toggleBottomNavbarVisibility(!loanerMode)
    }

    fun initLanguage(language_code: String) {
        val lowerCaseCode = language_code.toLowerCase()

        // Any code other than "auto" becomes a lower-case Locale, e.g. "DE" gives Locale("de").
        // "auto" keeps the device default.
        var languageToLoad: Locale = Locale(lowerCaseCode)
        if(language_code == "auto") {
            languageToLoad = Locale.getDefault()
        }
        val displayMetrics = resources.displayMetrics
        val configuration = resources.configuration
        configuration.setLocale(languageToLoad)
        // Changes the activity's resource configuration in place, so only views inflated
        // afterwards pick up the new language.
        resources.updateConfiguration(configuration, displayMetrics)
    }

    fun toggleBottomNavbarVisibility(visible: Boolean) {
        // Looks the views up on each call, so it needs the layout from mainView to be in place.
        val view = findViewById<BottomNavigationView>(R.id.nav_view)
        val navHostFragmentContainer = findViewById<LinearLayout>(R.id.nav_host_fragment_container)
        val params:ConstraintLayout.LayoutParams = ConstraintLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // 96 dp in pixels, e.g. 288 px at a density of 3.0; it is used as the container's bottom
        // margin so content is not drawn under the visible bar.
        val pixel = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 96.0f, resources.displayMetrics).toInt()
        if(visible) {
            params.setMargins(0, 0, 0, pixel)
            // Replaces the container's params with new match-parent ones, changing only the bottom
            // margin between 96 dp and 0.
            navHostFragmentContainer.layoutParams = params
            view.visibility = View.VISIBLE
        } else {
            params.setMargins(0, 0, 0, 0)
            navHostFragmentContainer.layoutParams = params
            view.visibility = View.GONE
        }
    }

    fun updateBottomNavbarTint(colorId: Int) {
        // Maps a color resource id to a matching color-state-list resource for icons and labels;
        // any other id, including colorPrimary, falls back to the primary list.
        var tint: Int = R.drawable.bottombar_primary
        if(colorId == R.color.colorDanger) {
            tint = R.drawable.bottombar_danger
        } else if(colorId == R.color.colorSuccess) {
            tint = R.drawable.bottombar_success
        } else if(colorId == R.color.colorWarning) {
            tint = R.drawable.bottombar_warning
        }
        val view = findViewById<BottomNavigationView>(R.id.nav_view)
        val colors = ContextCompat.getColorStateList(this, tint)
        view.itemIconTintList = colors
        view.itemTextColor = colors
    }

    /**
     * Makes the window paint its own system bar backgrounds with a transparent status bar, so
     * full-screen content shows behind it. toggleLoanerMode, called from mainView, later replaces
     * these decor flags with a set that still includes both.
     */
    private fun setTransparentStatusBarOnly(activity: Activity) {
        // Ensure framework paints behind the status bar
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // statusBarColor only takes effect while the translucent-status flag is clear.
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

        activity.window.statusBarColor = Color.TRANSPARENT
        var decorView = window.decorView
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

    }

    /*
     * UI Initialisation
     */

    private fun applySavedSettings() {
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        // Defaults are "auto", "auto" and false; the loanerMode read here is the value that
        // mainView applies.
        val appearance = pref.getString("appearance_preference", "auto")!!
        val language = pref.getString("language_preference", "auto")!!
        loanerMode = pref.getBoolean("loaner_preference", false)

        applyAppearance(appearance)
        initLanguage(language)
    }

    fun applyAppearance(appearance: String) {
        // Sets the process-wide night mode; any string other than the three listed leaves the
        // current mode unchanged.
        when(appearance) {
            "light" -> {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
            "dark" -> {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
            "auto" -> {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            }
        }
    }

    fun applyLanguage(language: String) {
        initLanguage(language)

        // Recreating inflates every view again under the new locale, but onCreate then calls
        // initLanguage once more with the stored preference, so the two must agree.
        this.recreate()
    }

    private fun initAudioStreamerSdk(existingConnectionLogicService: ConnectionLogicService? = null) {
        // Registers this activity with the dispatcher, removing it first when a saved service is
        // passed in, and keeps that service or creates a new one; it must run before mainView and
        // the SDK calls in onCreate.
        if(existingConnectionLogicService != null) {
            dispatcher.removeObserver(this)
        }

        dispatcher.registerObserver(this)

        this.connectionLogicService = existingConnectionLogicService ?: ConnectionLogicService()
    }

    /*
     * UI Actions
     */

    fun goBack(view: View) {
        // Confirms before leaving the detail view. Disconnect disconnects only if connected,
        // resets the bar tint to primary, clears showingDetailView so the groups tab opens the
        // list again, and pops the back stack. Cancel does nothing.
        val builder: androidx.appcompat.app.AlertDialog.Builder = androidx.appcompat.app.AlertDialog.Builder(view.context)
        builder.setTitle(getString(R.string.disconnect))
        builder.setMessage(getString(R.string.doYouReallyWantToDisconnect))

        // Set up the buttons
        builder.setPositiveButton("Disconnect") { _, _ ->
            if(connectionLogicService.connected) {
                connectionLogicService.disconnect()
            }
            this.updateBottomNavbarTint(R.color.colorPrimary)
            connectionLogicService.showingDetailView = false
            this.findNavController(R.id.nav_host_fragment).popBackStack()
        }
        builder.setNegativeButton("Cancel", null)

        // Create and Show the dialog
        val dialog = builder.create()
        dialog.show()
    }

    fun initBackButton(view: View, detailView: Boolean = false) {
        // The view must contain both back_button and toolbar_title. In a detail view, both open
        // the disconnect dialog; otherwise both pop the back stack directly.
        view.findViewById<ImageButton>(R.id.back_button).let {
            val title = view.findViewById<TextView>(R.id.toolbar_title)
            if(detailView) {
                it.setOnClickListener {
                    goBack(view)
                }
                title.setOnClickListener {
                    goBack(view)
                }
            } else {
                it.setOnClickListener {
                    this
                        .findNavController(R.id.nav_host_fragment).popBackStack()
                }
                title.setOnClickListener {
                    this
                        .findNavController(R.id.nav_host_fragment).popBackStack()
                }
            }
        }
    }

    override fun onDestroy() {
        // Also runs when the activity is recreated, e.g. by applyLanguage, after
        // onSaveInstanceState has stored the service.
        this.connectionLogicService.destroy()
        dispatcher.removeObserver(this)
        this.applicationContext.contentResolver.unregisterContentObserver(volumeObserver)
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelable("CONNECTION_LOGIC_SERVICE", this.connectionLogicService)
        super.onSaveInstanceState(outState)
    }

    /* AUDIO STREAMER EVENT LISTENER */

    override fun firstAudioPackageReceived() {
        // The first audio package after connecting marks the service as connected and streaming.
        this.connectionLogicService.activateConnectedAndStreamingState()
    }

    override fun audioInterruptionBegan() {
        Log.d("AUDIO", "audioInterruptionBegan")
    }

    override fun audioInterruptionEnd() {
        Log.d("AUDIO", "audioInterruptionEnd")
    }

    override fun noAudioPackagesReceivedSince(timeInterval: Float) {
        // Silence beyond the SDK's interval moves the service to its no-audio state; the interval
        // value itself is not used.
        this.connectionLogicService.activateNoAudioDataState()
    }

    override fun notifyMuteStateChange(mute: Boolean) {
        // Unmuting goes straight back to the connected-and-streaming state rather than re-entering
        // a connecting state.
        if(mute)
            this.connectionLogicService.activateMuteState()
        else
            this.connectionLogicService.activateConnectedAndStreamingState()
    }

    override fun notifyServerCommandReceived(command: String) {
        // Server commands pass through as raw strings for the service to interpret.
        this.connectionLogicService.commandReceived(command)
    }

    override fun notifyServerDiscovered(ip: String) {

    }

    /* STATIC HOTSPOTS */

    fun loadHotspots(): List<AudioGroup> {
        // Expects a "connections" array whose objects each hold displayName, shortName, ssid and
        // password strings. The list keeps file order, and a missing key or malformed JSON throws
        // JSONException.
        var json = loadJSONFromAsset("hotspots.json")
        // Create the root JSONObject from the entire JSON response
        var result = JSONObject(json)
        var connections: MutableList<AudioGroup> = mutableListOf()

        var jsonArray: JSONArray = result.getJSONArray("connections")
        for (i in 0 until jsonArray.length()) {
            var obj : JSONObject = jsonArray.getJSONObject(i)
            val displayName = obj.getString("displayName")
            val shortName = obj.getString("shortName")
            val ssid = obj.getString("ssid")
            val password = obj.getString("password")
            connections.add(AudioGroup(displayName, shortName, ssid, password))
        }
        return connections
    }

    fun loadJSONFromAsset(assetName: String): String? {
        var json: String? = null
        try {
            // Reads the whole asset as UTF-8 in one read sized by available(); on IOException it
            // prints the trace and returns null.
            val `is` = assets.open(assetName)
            val size = `is`.available()
            val buffer = ByteArray(size)
            `is`.read(buffer)
            `is`.close()
            json = String(buffer, StandardCharsets.UTF_8)
        } catch (ex: IOException) {
            ex.printStackTrace()
            return null
        }
        return json
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Only the write-storage code is handled: a grant in the first result writes the default
        // launcher file through LauncherUtils. Results under any other code, including the
        // location request's, are ignored.
        when (requestCode) {
            PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LauncherUtils().writeScenicLauncherAppFileDefault(this)
                }
                return
            }
        }
    }

    override fun notifyFileAnalyticsEnabled(writeAnalyticFiles: Boolean) {
    }

    override fun notifyAnalyticsRecords(records: String) {
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // In loaner mode the volume keys set the music stream directly, without the system volume
        // UI (flags 0). Each step is a twentieth of the maximum, rounded and clamped to 0..max.
        // With a maximum of 15 the step is 0.75, which rounds to 1. With a maximum of 9 it is
        // 0.45, which rounds to 0, so a press changes nothing.
        if(loanerMode) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                val end = this.volumeObserver.audioManager.getStreamMaxVolume(
                    AudioManager.STREAM_MUSIC
                )
                var percentage = end / 20f
                if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    percentage *= -1
                }
                var current = this.volumeObserver.audioManager.getStreamVolume(
                    AudioManager.STREAM_MUSIC
                ) + Math.round(percentage)
                if(current < 0) {
                    current = 0
                } else if(current > end) {
                    current = end
                }
                this.volumeObserver.audioManager.setStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    current,
                    0
                )

                // Volume up returns false, so the key is not consumed, when the stream reads lower
                // than the level just requested; otherwise the press is consumed.
                if(keyCode == KeyEvent.KEYCODE_VOLUME_UP && current > this.volumeObserver.audioManager.getStreamVolume(
                        AudioManager.STREAM_MUSIC
                    )) {
                    return false
                }

                return true
            }
        }
        // Other keys, and every key outside loaner mode, get the default handling.
        return super.onKeyDown(keyCode, event)
    }
}
