package de.meldarix.smartbox.observer.ui.groupdetail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import de.meldarix.smartbox.observer.MainActivity
import de.meldarix.smartbox.observer.R
import de.meldarix.smartbox.observer.audiogroup.AudioGroup

/**
 * View that is shown while the box of the group is searched and connected,
 * with the group name and a running progress indicator
 */
class ConnectingAnimationView(val audioGroup: AudioGroup) : Fragment() {
    // Used when the fragment manager restores this view; the group detail replaces it.
    constructor() : this(AudioGroup("", "", "", ""))

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_connecting, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextView>(R.id.toolbar_title).text = getString(R.string.group, audioGroup.shortName)

        (activity as MainActivity).initBackButton(view, true)
        super.onViewCreated(view, savedInstanceState)
    }
}
