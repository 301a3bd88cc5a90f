package de.meldarix.smartbox.observer.ui.groupdetail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import de.meldarix.smartbox.observer.MainActivity
import de.meldarix.smartbox.observer.R
import de.meldarix.smartbox.observer.audiogroup.AudioGroup

/**
 * View that is shown when the connection failed, e.g. the box was not found.
 * It shows the group name, the message and a button that calls [handler]
 */
class ConnectionFailedFragment(val audioGroup: AudioGroup, val messageId: Int, val handler: () -> Unit) : Fragment() {
    // Used when the fragment manager restores this view; the group detail replaces it.
    constructor() : this(AudioGroup("", "", "", ""), R.string.boxNotFound, {})

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_connection_failed, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (activity as MainActivity).updateBottomNavbarTint(R.color.colorDanger)
        view.findViewById<TextView>(R.id.toolbar_title).text = getString(R.string.group, audioGroup.shortName)
        view.findViewById<TextView>(R.id.failedText).setText(messageId)
        view.findViewById<Button>(R.id.disconnect_button).setOnClickListener { handler() }

        (activity as MainActivity).initBackButton(view, true)
        super.onViewCreated(view, savedInstanceState)
    }
}
