/*
 * Main settings screen whose appearance and language lists pass each chosen value, as a string, to
 * the matching MainActivity method.
 */
package de.meldarix.smartbox.observer.ui.settings

import android.os.Bundle
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import de.meldarix.smartbox.observer.MainActivity
import de.meldarix.smartbox.observer.R

 class PreferenceFragment : PreferenceFragmentCompat(), Preference.OnPreferenceChangeListener {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // The entries come from the preferences XML, and a list missing from it is simply not
        // wired.
        setPreferencesFromResource(R.xml.preferences, rootKey)

        val appearencePreferenceList: ListPreference? = preferenceManager.findPreference("appearance_preference")
        appearencePreferenceList?.onPreferenceChangeListener = this

        val languagePreferenceList: ListPreference? = preferenceManager.findPreference("language_preference")
        languagePreferenceList?.onPreferenceChangeListener = this
    }

    /**
     * Unknown keys fall through and do nothing, and returning true still lets the list save the
     * value.
     */
    override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
        when (preference?.key) {
            "appearance_preference" -> (activity as MainActivity).applyAppearance(newValue.toString())
            "language_preference" -> (activity as MainActivity).applyLanguage(newValue.toString())

        }
        return true
    }
}
