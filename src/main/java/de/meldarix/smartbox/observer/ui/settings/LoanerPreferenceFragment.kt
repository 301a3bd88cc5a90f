/*
 * Settings screen for loaner mode and launcher-related actions. This fragment is the change
 * listener for the loaner switch and the click listener for three action entries. Each preference
 * is looked up by key, and a missing one is skipped through the safe call. The callbacks dispatch
 * on the preference key to MainActivity methods or LauncherUtils.
 */
package de.meldarix.smartbox.observer.ui.settings

import android.content.Intent
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import de.meldarix.smartbox.observer.LauncherUtils
import de.meldarix.smartbox.observer.MainActivity
import de.meldarix.smartbox.observer.R

 class LoanerPreferenceFragment : PreferenceFragmentCompat(), Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.loaner_preferences, rootKey)

        val loanerPreference: SwitchPreference? = preferenceManager.findPreference("loaner_preference")
        loanerPreference?.onPreferenceChangeListener = this

        val openTailormadeVersionPreference: Preference? = preferenceManager.findPreference("open_tailormade_version_preference")
        openTailormadeVersionPreference?.onPreferenceClickListener = this

        val enableDebugMode: Preference? = preferenceManager.findPreference("enableMqttDebugMode")
        enableDebugMode?.onPreferenceClickListener = this

        val openLauncherSettingsPreference: Preference? = preferenceManager.findPreference("open_launcher_settings_preference")
        openLauncherSettingsPreference?.onPreferenceClickListener = this

    }

    /**
     * Only the loaner switch gets this listener, so newValue is its Boolean. The activity is
     * recreated after the change so the UI reflects the new mode.
     */
    override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
        val mainActivity = activity as MainActivity
        when (preference?.key) {
            "loaner_preference" -> mainActivity.toggleLoanerMode(newValue as Boolean)
        }
        mainActivity.recreate()
        // Returning true lets the switch store the new value.
        return true
    }

    override fun onPreferenceClick(preference: Preference?): Boolean {
        when (preference?.key) {
            "open_tailormade_version_preference" -> openTailormadeVersion()
            "enableMqttDebugMode" -> enableDebugMode()
            "open_launcher_settings_preference" -> {
                try {
                    val mainActivity = activity as MainActivity
                    // A main intent in the home category, wrapped in a chooser, lets the user pick
                    // a launcher. Any failure to start it is ignored.
                    val i = Intent(Intent.ACTION_MAIN)
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    i.addCategory(Intent.CATEGORY_HOME)
                    mainActivity.startActivity(Intent.createChooser(i, "choose app launcher"))
                }catch (e: Exception) {}
            }
        }
        // Every click counts as handled, including unknown keys.
        return true
    }

    fun enableDebugMode() {
        (activity as MainActivity).enableDebugMqttDebugMode()
    }

    fun openTailormadeVersion() {
        val mainActivity = activity as MainActivity
        LauncherUtils().writeScenicLauncherAppFileDefault(mainActivity)
    }
}
