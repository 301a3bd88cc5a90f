/*
 * Shows the connection screen for one audio group and keeps it in step with the shared
 * ConnectionLogicService from MainActivity. onViewCreated reads the group from the arguments and
 * starts validation on a background task unless the service is already connected to a group with
 * the same ssid. It then installs two handlers on the service: one swaps a success, failure or
 * connecting child view into R.id.fragment_wrapper, and the other shows or hides the remote
 * controller part of the success view. onViewCreated must run before onDestroyView, which reads
 * the service to remove those handlers and may disconnect.
 */
package de.meldarix.smartbox.observer.ui.groupdetail

import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import de.meldarix.smartbox.observer.MainActivity
import de.meldarix.smartbox.observer.R
import de.meldarix.smartbox.observer.audiogroup.AudioGroup
import de.meldarix.smartbox.observer.connection.ConnectionLogicService
import de.meldarix.smartbox.observer.connection.VOICEGUIDE_STATES

class GroupDetailFragment : Fragment() {
    lateinit var connectionSuccessfulFragment: ConnectionSuccessfulFragment
    lateinit var connectionFailedFragment: ConnectionFailedFragment
    lateinit var connectionAnimationView: ConnectingAnimationView
    lateinit var audioGroup: AudioGroup
    lateinit var connectionLogicService: ConnectionLogicService
    // The handlers this view gave the service, dropped with the view unless replaced since.
    private var stateChangedHandler: ((state: VOICEGUIDE_STATES) -> Unit)? = null
    private var rmcStateChangedHandler: ((Boolean, ArrayList<String>, ArrayList<String>, Int) -> Unit)? = null


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        (activity as MainActivity).toggleActionBar(false)

        return inflater.inflate(R.layout.fragment_group_detail, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A back press pops the navigation back stack, so it leaves this screen.
        requireActivity().onBackPressedDispatcher.addCallback(this) {
            findNavController().popBackStack()
        }
    }
    override fun onDestroyView() {
        super.onDestroyView()
        // The identity check clears a handler only if it is still the one this view installed, so
        // a newer view that has replaced it keeps receiving updates.
        if (connectionLogicService.stateChangedHandler === stateChangedHandler) connectionLogicService.stateChangedHandler = null
        if (connectionLogicService.rmcStateChangedHandler === rmcStateChangedHandler) connectionLogicService.rmcStateChangedHandler = null

        leaveView()
    }

    fun leaveView() {
        (activity as MainActivity).updateBottomNavbarTint(R.color.colorPrimary)

        // Disable connection listening if we don't have a valid connection
        if (!connectionLogicService.connected) {
            connectionLogicService.disconnect()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // INIT DATA
        audioGroup = arguments!!.getParcelable("audiogroup")!!
        connectionLogicService = (activity as MainActivity).connectionLogicService
        connectionLogicService.voiceGuideManagerProvider.audioStreamerSdk.lastWifiState
        connectionLogicService.showingDetailView = true


        // INIT CHILD FRAGMENTS
        initChildFragments()

        // DO WORK AND CONNECT
        val isAlreadyConnectedToGroup =
                connectionLogicService.audioGroup != null
                && audioGroup.ssid == connectionLogicService.audioGroup?.ssid
                && connectionLogicService.connected

        if (!isAlreadyConnectedToGroup) {
            connectionLogicService.resetStateMachine()
            connectionLogicService.audioGroup = audioGroup

            // Validation runs off the main thread, so onViewCreated returns while the state
            // machine moves on.
            AsyncTask.execute {
                connectionLogicService.activateValidationState()
            }
        }

        // APPLY HANDLERS
        connectionLogicService.stateChangedHandler = { state ->
            showFragmentForState(state)
        }

        // The four values are the visibility flag, the language names, their locales and the
        // active index, passed on to showRmcView.
        connectionLogicService.rmcStateChangedHandler =
            { showGlobalRemoteController, languages, languagesLocales, activeLanguageIndex ->
                val observedStates = listOf(
                    VOICEGUIDE_STATES.BOX_NOT_FOUND,
                    VOICEGUIDE_STATES.DEVICE_IS_NOT_SUPPORTED,
                    VOICEGUIDE_STATES.APPROVAL_FAILED,
                    VOICEGUIDE_STATES.CHECK_MOBILE_DATA_ACTIVE
                )
                // the remote controller view is only touched outside of failed states
                if (!observedStates.contains(connectionLogicService.state)) {
                    if (showGlobalRemoteController) {
                        connectionSuccessfulFragment
                            .showRmcView(languages, languagesLocales, activeLanguageIndex)
                    } else {
                        connectionSuccessfulFragment.hideRmcView()
                    }
                }
            }

        // Kept only so onDestroyView can compare by identity and remove exactly these handlers.
        stateChangedHandler = connectionLogicService.stateChangedHandler
        rmcStateChangedHandler = connectionLogicService.rmcStateChangedHandler

        // Draws the state as it is now, so the screen is right before the next state change
        // arrives.
        showFragmentForState(connectionLogicService.state)
    }

    fun initChildFragments() {
        // Both child callbacks reset the navbar tint, disconnect and pop back, so leaving from
        // either screen also ends the connection.
        connectionSuccessfulFragment = ConnectionSuccessfulFragment(audioGroup) {
            (activity as MainActivity).updateBottomNavbarTint(R.color.colorPrimary)
            connectionLogicService.disconnect()
            findNavController().popBackStack()
        }

        // Every failed state uses this one fragment, so the boxNotFound text is shown for all four
        // failed states.
        connectionFailedFragment = ConnectionFailedFragment(audioGroup, R.string.boxNotFound) {
            (activity as MainActivity).updateBottomNavbarTint(R.color.colorPrimary)
            connectionLogicService.disconnect()
            findNavController().popBackStack()
        }

        connectionAnimationView = ConnectingAnimationView(audioGroup)
    }

    /**
     * Example: CONNECTED gives the success view in its success state, AUDIO_MUTED gives the same
     * view in its mute state, BOX_NOT_FOUND gives the failure view, and any state not listed gives
     * the connecting animation.
     */
    fun showFragmentForState(state: VOICEGUIDE_STATES) {
        when{
            ( // ready connection state
                    listOf(VOICEGUIDE_STATES.CONNECTED, VOICEGUIDE_STATES.CONNECTED_AND_STREAMING)
                        .contains(state)
                    ) -> {
                replaceFragment(connectionSuccessfulFragment)
                connectionSuccessfulFragment.showSuccessState()
            }

            ( // failed states
                    listOf(
                    VOICEGUIDE_STATES.BOX_NOT_FOUND,
                    VOICEGUIDE_STATES.DEVICE_IS_NOT_SUPPORTED,
                    VOICEGUIDE_STATES.APPROVAL_FAILED,
                    VOICEGUIDE_STATES.CHECK_MOBILE_DATA_ACTIVE
                )
                        .contains(state)
                    ) -> {
                replaceFragment(connectionFailedFragment)
            }

            ( // special connected states
                    listOf(VOICEGUIDE_STATES.AUDIO_MUTED, VOICEGUIDE_STATES.NO_AUDIO_DATA)
                        .contains(state)
                    ) -> {
                replaceFragment(connectionSuccessfulFragment)
                // The outer branch already limits state to these two values, so exactly one inner
                // branch runs.
                when {
                    state == VOICEGUIDE_STATES.AUDIO_MUTED -> {
                        connectionSuccessfulFragment.showMuteState()
                    }
                    state == VOICEGUIDE_STATES.NO_AUDIO_DATA -> {
                        connectionSuccessfulFragment.showNoAudioDataState()
                    }
                }
            }

            else -> { // all other ones
                replaceFragment(connectionAnimationView)
            }
        }
    }

    /**
     * Each call adds an entry to the child back stack, even when the same fragment is shown again.
     */
    private fun replaceFragment(fragment: Fragment) {
        // The child views live in this fragment's own container, so its own manager holds them.
        val transaction = childFragmentManager.beginTransaction()

        // The four animations apply to enter, exit, pop enter and pop exit, so every swap fades.
        transaction.setCustomAnimations(
            R.anim.fade_in,
            R.anim.fade_out,
            R.anim.fade_in,
            R.anim.fade_out
        )

        transaction.replace(
            R.id.fragment_wrapper,
            fragment
        )
        transaction.addToBackStack(null)
        try {
            // commit throws IllegalStateException once the state has been saved; the error is
            // caught and logged, and that swap is not applied.
            transaction.commit()

        } catch (error: Exception) {
            Log.e("Fragment Exception", error.toString())
        }
    }
}
