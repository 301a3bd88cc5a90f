/*
 * Exercises ConnectionLogicService directly, with no activity: which state transitions it takes,
 * when its change handler fires, what survives parceling, and which incoming commands it accepts.
 * Each transition case builds a fresh service, so no state carries over between cases. Tests place
 * the machine by assigning state and read it back after each call.
 */
package de.meldarix.smartbox.observer.connection

import android.os.Parcel
import de.meldarix.smartbox.observer.audiogroup.AudioGroup
import de.meldarix.smartbox.observer.connection.VOICEGUIDE_STATES.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The state machine's rules that jobs 3 to 11 rest on. */
@RunWith(RobolectricTestRunner::class)
class ConnectionLogicServiceTest {
    /**
     * One group shared by the reset and parcel tests. Its third argument is read back as ssid.
     */
    private val group = AudioGroup("Group 2", "2", "Smartbox-Group-2", "observer-0002")

    @Test
    fun eachTransitionIsTakenOnlyFromItsAllowedStates() {
        // Each triple holds a start state, a transition and the expected state. Every transition
        // but the last appears twice, and the second case starts from a state the transition does
        // not accept. For example, activateConnectedState from IDLE stays IDLE.
        val cases = listOf<Triple<VOICEGUIDE_STATES, (ConnectionLogicService) -> Unit, VOICEGUIDE_STATES>>(
            Triple(TRY_CONNECTING, { it.activateConnectedState() }, CONNECTED),
            Triple(IDLE, { it.activateConnectedState() }, IDLE),
            Triple(CONNECTED, { it.activateConnectedAndStreamingState() }, CONNECTED_AND_STREAMING),
            Triple(TRY_CONNECTING, { it.activateConnectedAndStreamingState() }, TRY_CONNECTING),
            Triple(CONNECTED_AND_STREAMING, { it.activateMuteState() }, AUDIO_MUTED),
            Triple(NO_AUDIO_DATA, { it.activateMuteState() }, NO_AUDIO_DATA),
            Triple(CONNECTED, { it.activateCheckMobileDataState() }, CHECK_MOBILE_DATA_ACTIVE),
            Triple(AUDIO_MUTED, { it.activateCheckMobileDataState() }, AUDIO_MUTED),
            Triple(NO_AUDIO_DATA, { it.activateBoxNotFoundState() }, BOX_NOT_FOUND),
            Triple(CONNECTED, { it.activateBoxNotFoundState() }, CONNECTED),
            Triple(IDLE, { it.activateNoAudioDataState() }, NO_AUDIO_DATA))
        for ((from, transition, to) in cases) {
            val service = ConnectionLogicService()
            service.state = from
            transition(service)
            // The message names the start state, so a failing case can be identified.
            assertEquals("from $from", to, service.state)
        }
    }

    @Test
    fun theHandlerHearsOnlyRealChangesAndResetIsSilent() {
        val service = ConnectionLogicService()
        val heard = mutableListOf<Pair<VOICEGUIDE_STATES, VOICEGUIDE_STATES>>()
        // Inside the handler, service.state is still the old value and the argument is the new
        // one, so each recorded pair reads old to new.
        service.stateChangedHandler = { heard += service.state to it }
        service.state = TRY_CONNECTING
        // Assigning the same state again is not heard; the handler fires only on a real change.
        service.state = TRY_CONNECTING
        service.state = CONNECTED
        assertEquals(listOf(IDLE to TRY_CONNECTING, TRY_CONNECTING to CONNECTED), heard)

        service.audioGroup = group
        service.connected = true
        // The reset returns to IDLE and clears connected without calling the handler, so the list
        // keeps its two entries.
        service.resetStateMachine()
        assertEquals(2, heard.size)
        assertEquals(IDLE, service.state)
        assertFalse(service.connected)
    }

    @Test
    fun theParcelKeepsTheConnectionState() {
        val service = ConnectionLogicService()
        service.connected = true
        service.audioGroup = group
        service.showingDetailView = true
        service.state = CONNECTED_AND_STREAMING
        service.startConnectionTimeout = 1234L
        val parcel = Parcel.obtain()
        service.writeToParcel(parcel, 0)
        // Writing leaves the parcel's position at its end, so it is rewound before reading.
        parcel.setDataPosition(0)
        val restored = ConnectionLogicService.createFromParcel(parcel)

        // showingGridView comes back false while showingDetailView is true, and lastState is
        // restored equal to the written state.
        assertTrue(restored.connected && restored.showingDetailView && !restored.showingGridView)
        assertEquals("Smartbox-Group-2", restored.audioGroup?.ssid)
        assertEquals(CONNECTED_AND_STREAMING, restored.state)
        assertEquals(CONNECTED_AND_STREAMING, restored.lastState)
        assertEquals(1234L, restored.startConnectionTimeout)
    }

    @Test
    fun rmcCommandsOfOtherKindsOrFormsAreIgnored() {
        val service = ConnectionLogicService()
        var calls = 0
        service.rmcStateChangedHandler = { _, _, _, _ -> calls++ }
        // Text that is not JSON, another type, and an rmc command without langs are all dropped.
        // The handler is not called, the language list stays empty, and the current language reads
        // Unknown.
        service.commandReceived("not json")
        service.commandReceived("""{"type":"ota","cmd":"active","state":true,"langs":["de"]}""")
        service.commandReceived("""{"type":"rmc","cmd":"active","state":true}""")
        assertEquals(0, calls)
        assertTrue(service.rmcLanguages.isEmpty())
        assertEquals("Unknown", service.getCurrentRMCLanguage())

        // With a langs array, the handler runs once, the list is stored in its given order, and
        // here the current language is reported as German.
        service.commandReceived("""{"type":"rmc","cmd":"active","state":true,"langs":["de","en"]}""")
        assertEquals(1, calls)
        assertEquals(listOf("de", "en"), service.rmcLanguages)
        assertEquals("German", service.getCurrentRMCLanguage())
    }
}
