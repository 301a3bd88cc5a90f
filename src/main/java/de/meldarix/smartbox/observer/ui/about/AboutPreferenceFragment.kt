/*
 * Shows the about screen's preferences, with the app's version name as the version entry's
 * summary, and sends three of the entries to their pages through the navigation controller. Five
 * taps on the version entry open a numeric password dialog. A matching entry navigates to the
 * loaner mode screen, and a toast reports the outcome either way. The soft keyboard is toggled
 * once when the dialog shows and once more on each way of closing it.
 */
package de.meldarix.smartbox.observer.ui.about

import android.content.Context
import android.text.InputType
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import android.os.Bundle
import de.meldarix.smartbox.observer.MainActivity
import de.meldarix.smartbox.observer.R

class AboutPreferenceFragment : PreferenceFragmentCompat(), Preference.OnPreferenceClickListener {
    lateinit var navController: NavController
    /**
     * Counts taps on the version entry; it is set back to 0 when the view is created and after
     * each fifth tap.
     */
    var versionNameClickCount: Int = 0

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.about_preferences, rootKey)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = activity as MainActivity
        val versionName = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
        val preference = findPreference<Preference>("version_preference")
        preference?.summary = versionName
        preference?.onPreferenceClickListener = this
        navController = Navigation.findNavController(view)
        // Reset here so a recreated view starts a fresh run of taps.
        versionNameClickCount = 0
    }

    override fun onPreferenceTreeClick(preference: Preference?): Boolean {
        // Keys not listed fall through to the superclass unchanged.
        when (preference?.key) {
            "terms_of_use" -> {
                navController.navigate(R.id.action_navigation_about_to_termsOfUseFragment)
            }
            "privacy_policy" -> {
                navController.navigate(R.id.action_navigation_about_to_privacyPolicyFragment)
            }
            "notes_on_third_party_providers" -> {
                navController.navigate(R.id.action_navigation_notes_on_third_party_providersFragment)
            }
        }
        return super.onPreferenceTreeClick(preference)
    }

    override fun onPreferenceClick(preference: Preference?): Boolean {
        if ("version_preference" == preference?.key) {
            ++versionNameClickCount
        }
        // On the fifth tap the count goes from 4 to 5, the dialog opens and the count returns to
        // 0, so a sixth tap starts a new run.
        if (versionNameClickCount == 5) {
            versionNameClickCount = 0
            showPasswordInputDialog()
        }
        // Returning true marks the click as handled.
        return true
    }

    fun showPasswordInputDialog() {
        val activity = activity as MainActivity
        val imm = this.context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val input = EditText(this.context)
        val container = FrameLayout(activity)
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        // Converts 20 dp to pixels for the current screen density, so at density 2.0 this gives 40
        // px; the same value is reused for the side margins.
        params.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 20f, activity.resources.displayMetrics
        ).toInt()
        params.leftMargin = params.topMargin
        params.rightMargin = params.topMargin
        input.layoutParams = params
        // Requests a number keypad and hides the typed digits.
        input.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        input.requestFocus()
        container.addView(input)
        val dialog: AlertDialog = AlertDialog.Builder(activity)
            .setTitle(getString(R.string.inputPassword))
            .setView(container)
            .setPositiveButton("OK") { _, _ ->
                val inputPassword = input.text.toString()
                // The message starts as the wrong-password text and is replaced only when the
                // entry matches.
                var isPasswordCorrect = getString(R.string.wrongPassword)
                if ("2486" == inputPassword) {
                    navController.navigate(R.id.action_navigation_about_to_loanerMode)
                    isPasswordCorrect = getString(R.string.correctPassword)
                }
                // Toggles the keyboard again to undo the toggle made after the dialog was shown.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
                Toast.makeText(activity, isPasswordCorrect, Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Cancel") { _, _ ->
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
            }
            // Back or a tap outside closes the dialog without a button, so the toggle is undone
            // here.
            .setOnCancelListener { imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0) }
            .create()
        dialog.show()
        // Shows the keyboard for the field; each of OK, Cancel and cancel toggles it once more.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    }
}
