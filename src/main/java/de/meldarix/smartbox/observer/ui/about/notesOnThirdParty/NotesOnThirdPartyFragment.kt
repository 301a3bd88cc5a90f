/*
 * Shows one text page whose title and body arrive as string resource ids under the arguments
 * "title" and "text". While the view is created, the action bar is hidden and a back button is set
 * up on the view. The body is parsed as HTML, and its links are made tappable.
 */
package de.meldarix.smartbox.observer.ui.about.notesOnThirdParty

import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import de.meldarix.smartbox.observer.MainActivity
import de.meldarix.smartbox.observer.R

class NotesOnThirdPartyFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        (activity as MainActivity).toggleActionBar(false)
        return inflater.inflate(
            R.layout.fragment_notes_on_third_party_providers,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (activity as MainActivity).initBackButton(view)
        super.onViewCreated(view, savedInstanceState)
        val notesOnThirdPartyProvidersTextView =
            view.findViewById<TextView>(R.id.notesOnThirdPartyProvidersTextView)
        // The graph gives each page that this class shows its title and text.
        view.findViewById<TextView>(R.id.toolbar_title).setText(requireArguments().getInt("title"))
        // requireArguments throws if the fragment was created without arguments.
        val content: String = getString(requireArguments().getInt("text"))
        // API 24 and later use the overload that takes a mode flag; older versions only have the
        // one-argument form.
        val result: Spanned = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY)
        } else {
            @Suppress("DEPRECATION")
            Html.fromHtml(content)
        }
        notesOnThirdPartyProvidersTextView.text = result
        // Without this movement method, taps on the parsed links would not open them.
        notesOnThirdPartyProvidersTextView.movementMethod = LinkMovementMethod.getInstance()
    }
}
