/*
 * Shows the audio groups as a grid, with the adapter built from the hotspots the activity loads,
 * and colours the current group's button to match the connection state. The service comes from
 * MainActivity in onCreateView, which runs before onViewCreated. onViewCreated then saves the view
 * and installs a callback on the service, so both are set by the time setButtonColor is called.
 * The service holds a single callback, so each new view replaces the last one, and onDestroyView
 * removes it again.
 */
package de.meldarix.smartbox.observer.ui.groups

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.GridView
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import de.meldarix.smartbox.observer.MainActivity
import de.meldarix.smartbox.observer.R
import de.meldarix.smartbox.observer.audiogroup.AudioGroupAdapter
import de.meldarix.smartbox.observer.connection.ConnectionLogicService
import de.meldarix.smartbox.observer.connection.VOICEGUIDE_STATES

class GroupsFragment : Fragment() {
    lateinit var connectionLogicService: ConnectionLogicService
    lateinit var groupsView: View
    // The handler this view gave the service, dropped with the view unless replaced since.
    private var stateChangedHandler: ((state: VOICEGUIDE_STATES) -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        connectionLogicService = (activity as MainActivity).connectionLogicService
        // A failure in the bar toggles is only logged, so the layout is still inflated.
        try {
            (activity as MainActivity).toggleActionBar(true)
            (activity as MainActivity).toggleBottomNavbarVisibility(!(activity as MainActivity).loanerMode)

        } catch (ex: Exception) {
            Log.e("GroupsFragment", ex.message)
        }
        return inflater.inflate(R.layout.fragment_groups, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val gridView = view.findViewById<GridView>(R.id.gridview)
        val context = view.context
        val navController = Navigation.findNavController(view)
        val connectionLogicService = (activity as MainActivity).connectionLogicService

        var hosts = (activity as MainActivity).loadHotspots()

        gridView.adapter =
            AudioGroupAdapter(context, navController, connectionLogicService, hosts)

        groupsView = view

        // Assigning here replaces any callback that another screen set on the service.
        this.connectionLogicService.stateChangedHandler = {
            setButtonColor(it)
        }
        stateChangedHandler = this.connectionLogicService.stateChangedHandler
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The handlers are compared by reference, so a lambda installed since by another view is
        // left in place.
        if (connectionLogicService.stateChangedHandler === stateChangedHandler) connectionLogicService.stateChangedHandler = null
    }

    fun setButtonColor(state: VOICEGUIDE_STATES) {
        // The group buttons use the group number minus one as their view id
        val groupIndex = connectionLogicService.audioGroup?.shortName?.toInt()?.minus(1)
        // A shortName of "3" gives view id 2. With no audio group, or no view with that id, the
        // method returns with no change. A shortName that is not a number makes toInt throw.
        val button: Button = groupsView.findViewById<Button>(groupIndex ?: return) ?: return

        // While disconnected, the plain style is used whatever the state. Each change is posted to
        // the main looper, so the views are updated on the UI thread whichever thread calls this.
        if (connectionLogicService.connected) {
            when (state) {
                VOICEGUIDE_STATES.AUDIO_MUTED, VOICEGUIDE_STATES.NO_AUDIO_DATA ->
                    Handler(Looper.getMainLooper()).post {
                        button.setBackgroundResource(R.drawable.round_button_warning)
                    }

                else -> Handler(Looper.getMainLooper()).post {
                    button.setBackgroundResource(R.drawable.round_button_success)
                }
            }
        } else {
            Handler(Looper.getMainLooper()).post {
                button.setBackgroundResource(R.drawable.round_button)
            }
        }
    }
}
