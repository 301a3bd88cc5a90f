/*
 * Runs a connection state machine for streaming audio from the Wi-Fi network of a chosen
 * AudioGroup. Wi-Fi callbacks enter through connectionChanged, and the activate* methods move
 * `state` between VOICEGUIDE_STATES values, each guarded by a list of states it may be entered
 * from. activateTryConnectingState starts a one-second main-thread poll in checkStateMachine. That
 * poll reconciles the connected flag, switches to BOX_NOT_FOUND once more than 15 seconds pass
 * without a connection, and switches to AUDIO_MUTED when the streamer's mute bit is set. JSON
 * commands update the rmc language lists and channel, and the flags and states are carried across
 * a Parcel in one fixed order.
 */
package de.meldarix.smartbox.observer.connection

import android.media.MediaActionSound
import android.net.NetworkInfo
import android.net.wifi.ScanResult
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import at.cynevo.voiceguidesdk.wifihugger.IWifiCommandController
import at.cynevo.voiceguidesdk.wifihugger.WifiState
import de.meldarix.smartbox.observer.audiogroup.AudioGroup
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.json.JSONException
import org.json.JSONObject

class ConnectionLogicService() : IWifiCommandController, Parcelable {
    var stateChangedHandler:((state:VOICEGUIDE_STATES)->Unit)? = null
    var showRetryAlert: Boolean = false
    var voiceGuideManagerProvider: VoiceGuideManagerProvider = VoiceGuideManagerProvider()

    var mainHandler : Handler = Handler(Looper.getMainLooper())
    var checkStateMachineCallback = object:Runnable{
        override fun run() {
            checkStateMachine()
        }
    }

    /**
     * Always equals `state` after the setter runs, because both are assigned the same value there.
     */
    var lastState : VOICEGUIDE_STATES = VOICEGUIDE_STATES.IDLE

    var connected:Boolean = false

    /**
     * Holds the value `connected` had at the last comparison; checkStateMachine treats a
     * difference between the two as a connection change to act on.
     */
    var lastConnected = false

    /**
     * Repeating the current value notifies nobody, and because the handler runs before `field` is
     * assigned, code reading `state` inside the handler still sees the old value.
     */
    var state:VOICEGUIDE_STATES = VOICEGUIDE_STATES.IDLE
        set(value) {
            if(field == value) return
            stateChangedHandler?.invoke(value)
            lastState = value
            field = value

        }

    var rmcActive: Boolean = false
    public var rmcLanguages:ArrayList<String> = ArrayList()
    public var rmcLanguagesLocales:ArrayList<String> = ArrayList()
    public var rmcActiveLanguageIndex = 0
    public var rmcStateChangedHandler:((isRmcActive:Boolean, languages : ArrayList<String>, languagesLocales : ArrayList<String>, activeLanguageIndex:Int)->Unit)? = null

    var audioGroup : AudioGroup? = null
    var abortedTryConnecting : Boolean = false
    var abortedAudioGroup : AudioGroup? = null
    var showingDetailView : Boolean = false
    var showingGridView : Boolean = false

    /**
     * A System.nanoTime stamp taken on each entry into TRY_CONNECTING; checkStateMachine measures
     * the 15-second timeout from it.
     */
    var startConnectionTimeout : Long = 0

    // One player for every box-not-found entry, so no new sound pool is left behind each time.
    private val boxNotFoundSound by lazy { MediaActionSound() }

    override fun scanResultArrived(scanResults: ArrayList<ScanResult>) {
        TODO("not implemented")

    }

    override fun scanResultArrived(scanResult: ScanResult) {
        TODO("not implemented")
    }

    override fun connectionChanged(wifiState: WifiState?) {
        System.out.println("connectionChanged: "+wifiState)

        // Events are ignored while no audio group is chosen or the machine is IDLE.
        if(wifiState == null || this.audioGroup == null || state == VOICEGUIDE_STATES.IDLE) return
        lastConnected = connected
        // Counts as connected only when the SSID matches the group's and the network is CONNECTED;
        // the stream is started only on the change from not connected to connected.
        if (wifiState.ssid != null && wifiState.ssid == this.audioGroup?.ssid && wifiState.state == NetworkInfo.State.CONNECTED) {
            // Connected
            if(wifiState.state == NetworkInfo.State.CONNECTED){
                if(!this.connected){
                    this.voiceGuideManagerProvider.startAudioStream()
                    this.connected = true
                }
                activateConnectedState()
            }
        } else {
            // Losing the group's network stops the stream and starts a new attempt, unless
            // BOX_NOT_FOUND is already shown.
            if(connected){
                this.voiceGuideManagerProvider.stopAudioStream()
                this.connected = false

                if(state != VOICEGUIDE_STATES.BOX_NOT_FOUND){
                    activateTryConnectingState()
                }
            }else{
                // After an aborted attempt, the next non-matching event clears the abort markers
                // and retries, unless the grid view is showing.
                if(abortedTryConnecting){
                    abortedTryConnecting = false
                    abortedAudioGroup = null

                    if(!showingGridView)
                        activateTryConnectingState()
                }
            }
        }
    }

    /**
     * Reads values in exactly the order writeToParcel writes them, so a change to one side must be
     * mirrored on the other. Assigning `state` here runs its setter, but stateChangedHandler is
     * still null on the new object, so no callback fires.
     */
    constructor(parcel: Parcel) : this() {
        voiceGuideManagerProvider = VoiceGuideManagerProvider()

        showRetryAlert = parcel.readByte() != 0.toByte()
        connected = parcel.readByte() != 0.toByte()
        lastConnected = parcel.readByte() != 0.toByte()
        audioGroup = parcel.readParcelable(AudioGroup::class.java.classLoader)
        abortedTryConnecting = parcel.readByte() != 0.toByte()
        abortedAudioGroup = parcel.readParcelable(AudioGroup::class.java.classLoader)
        showingDetailView = parcel.readByte() != 0.toByte()
        showingGridView = parcel.readByte() != 0.toByte()

        // Both states are restored by ordinal index, so reordering VOICEGUIDE_STATES changes which
        // state comes back.
        state = VOICEGUIDE_STATES.values()[parcel.readInt()]
        lastState = VOICEGUIDE_STATES.values()[parcel.readInt()]

        startConnectionTimeout = parcel.readLong()
    }

    /**
     * The handler is cleared before `state` becomes IDLE, so listeners get no IDLE callback. A
     * pending tick is not removed, but checkStateMachine returns at IDLE without re-posting, so
     * the loop ends there.
     */
    fun resetStateMachine(){
        this.stateChangedHandler = null
        this.connected = false
        this.lastConnected = false
        this.rmcActive = false
        this.rmcLanguages = ArrayList()
        this.rmcLanguagesLocales= ArrayList()
        this.rmcActiveLanguageIndex = 0
        this.audioGroup = null
        this.state = VOICEGUIDE_STATES.IDLE
        this.voiceGuideManagerProvider.stopAudioStream()
    }

    // #####################################################################
    //                           State Handling

    fun activateValidationState(){
        if(state == VOICEGUIDE_STATES.IDLE){
            state = VOICEGUIDE_STATES.VALIDATE
            // VALIDATE is in the allowed list of activateTryConnectingState, so validation passes
            // straight on to TRY_CONNECTING.
            activateTryConnectingState()
        }
    }

    fun activateTryConnectingState(){
        // IDLE, DEVICE_IS_NOT_SUPPORTED and APPROVAL_FAILED are not listed, so calls from those
        // states do nothing.
        if(state !in listOf(VOICEGUIDE_STATES.TRY_CONNECTING, VOICEGUIDE_STATES.VALIDATE, VOICEGUIDE_STATES.CONNECTED, VOICEGUIDE_STATES.BOX_NOT_FOUND, VOICEGUIDE_STATES.CONNECTED_AND_STREAMING, VOICEGUIDE_STATES.AUDIO_MUTED, VOICEGUIDE_STATES.NO_AUDIO_DATA, VOICEGUIDE_STATES.CHECK_MOBILE_DATA_ACTIVE))
            return

        this.state = VOICEGUIDE_STATES.TRY_CONNECTING

        // May run connectionChanged and reach CONNECTED right here; connected is then true and no
        // new connect call is made below.
        checkIfAlreadyConnected()

        if(!connected && !abortedTryConnecting){
            this.audioGroup?.let { this.voiceGuideManagerProvider.connect(it) }
        }


        // Every re-entry, including one made from checkStateMachine, restarts the 15-second
        // timeout.
        startConnectionTimeout = System.nanoTime()

        // Starts the one-second polling loop; checkStateMachine re-posts itself until the state is
        // IDLE. A pending tick is dropped first, so only one loop ever runs.
        mainHandler.removeCallbacks(checkStateMachineCallback)
        mainHandler.postDelayed(checkStateMachineCallback, 1000)
    }

    fun checkIfAlreadyConnected(){
        var wifiState = this.voiceGuideManagerProvider.getLastWifiState()

        // A non-disconnected state with a matching SSID is replayed through connectionChanged, so
        // the usual connect path applies.
        if(wifiState.state == NetworkInfo.State.DISCONNECTED){
            this.connected = false
        }else if(wifiState.ssid == this.audioGroup?.ssid){
            this.connectionChanged(wifiState)
        }
    }

    fun activateConnectedState(){
        // VALIDATE and NO_AUDIO_DATA are not listed, so a connection seen in those states does not
        // move to CONNECTED.
        if(state !in listOf(VOICEGUIDE_STATES.TRY_CONNECTING, VOICEGUIDE_STATES.BOX_NOT_FOUND, VOICEGUIDE_STATES.AUDIO_MUTED, VOICEGUIDE_STATES.CONNECTED_AND_STREAMING, VOICEGUIDE_STATES.CHECK_MOBILE_DATA_ACTIVE ))
            return

        this.state = VOICEGUIDE_STATES.CONNECTED

        this.abortedTryConnecting = false
    }

    fun activateConnectedAndStreamingState(){
        // TRY_CONNECTING is not listed, so streaming can only be reached after CONNECTED or one of
        // the later states.
        if(state !in listOf(VOICEGUIDE_STATES.CONNECTED, VOICEGUIDE_STATES.BOX_NOT_FOUND, VOICEGUIDE_STATES.AUDIO_MUTED, VOICEGUIDE_STATES.NO_AUDIO_DATA, VOICEGUIDE_STATES.CHECK_MOBILE_DATA_ACTIVE))
            return

        this.state = VOICEGUIDE_STATES.CONNECTED_AND_STREAMING
    }

    fun activateMuteState(){
        if(state !in listOf(VOICEGUIDE_STATES.BOX_NOT_FOUND, VOICEGUIDE_STATES.CONNECTED, VOICEGUIDE_STATES.CONNECTED_AND_STREAMING))
            return

        this.state = VOICEGUIDE_STATES.AUDIO_MUTED

    }

    fun activateCheckMobileDataState(){
        if(state !in listOf(VOICEGUIDE_STATES.CONNECTED, VOICEGUIDE_STATES.CONNECTED_AND_STREAMING))
            return

        this.state = VOICEGUIDE_STATES.CHECK_MOBILE_DATA_ACTIVE

    }

    fun activateBoxNotFoundState(){
        // Reachable only from TRY_CONNECTING or NO_AUDIO_DATA; the sound plays once per entry
        // because repeated calls find the state already changed.
        if(state == VOICEGUIDE_STATES.TRY_CONNECTING || state == VOICEGUIDE_STATES.NO_AUDIO_DATA){
            state = VOICEGUIDE_STATES.BOX_NOT_FOUND

            boxNotFoundSound.play(MediaActionSound.STOP_VIDEO_RECORDING);

        }
    }

    fun checkStateMachine(){
        if(state == VOICEGUIDE_STATES.IDLE)
            return

        // check if connected state is correct
        if(lastConnected != connected){
            if(connected){
                this.activateConnectedState()
            }else if(state == VOICEGUIDE_STATES.TRY_CONNECTING){
                // A drop while still trying starts a fresh attempt, which calls connect again and
                // restarts the timeout.
                this.activateTryConnectingState()
            }

            lastConnected = connected
        }

        if(state == VOICEGUIDE_STATES.TRY_CONNECTING && connected){
            this.activateConnectedState()
        }

        if(state == VOICEGUIDE_STATES.TRY_CONNECTING || state == VOICEGUIDE_STATES.NO_AUDIO_DATA){
            if(!connected){
                // The conversion truncates: 15.9 s gives 15, which is not above 15, while 16.2 s
                // gives 16 and triggers BOX_NOT_FOUND, so the timeout fires at 16 s or more.
                var connectionTimeoutInSeconds = TimeUnit.SECONDS.convert(System.nanoTime()-startConnectionTimeout, TimeUnit.NANOSECONDS)
                if(connectionTimeoutInSeconds > 15){
                    this.startConnectionTimeout = 0
                    this.activateBoxNotFoundState()
                }
            }
        }

        // Checked on every tick; activateMuteState only acts from BOX_NOT_FOUND, CONNECTED or
        // CONNECTED_AND_STREAMING.
        if(this.voiceGuideManagerProvider.audioStreamerSdk.audioStreamer != null){
            if(this.voiceGuideManagerProvider.audioStreamerSdk.audioStreamer.isAudioMuteBitEnabled){
                if(state != VOICEGUIDE_STATES.AUDIO_MUTED)
                    activateMuteState()
            }
        }

        // activateTryConnectingState above may already have posted the next tick.
        mainHandler.removeCallbacks(checkStateMachineCallback)
        mainHandler.postDelayed(checkStateMachineCallback, 1000)
    }

    fun activateNoAudioDataState(){
        // Unlike the other transitions it has no guard, so it applies from any state, IDLE
        // included.
        this.state = VOICEGUIDE_STATES.NO_AUDIO_DATA
    }

    fun disconnect(){
        // These are cleared first; resetStateMachine then stops the stream before the provider
        // disconnects.
        audioGroup = null
        showingDetailView = false
        this.resetStateMachine()
        voiceGuideManagerProvider.disconnect()
    }

    /**
     * Cancels the pending tick, which ends the polling loop, but leaves `state` unchanged.
     */
    fun destroy() {

        mainHandler.removeCallbacks(checkStateMachineCallback)

        this.voiceGuideManagerProvider.stopAudioStream()
        this.voiceGuideManagerProvider.destroy()
        this.connected = false
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order must match the Parcel constructor's read order; a null parcel writes
     * nothing.
     */
    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        parcel?.writeByte((if(showRetryAlert) 1 else 0).toByte())
        parcel?.writeByte((if(connected) 1 else 0).toByte())
        parcel?.writeByte((if(lastConnected) 1 else 0).toByte())
        parcel?.writeParcelable(audioGroup, flags)
        parcel?.writeByte((if(abortedTryConnecting) 1 else 0).toByte())
        parcel?.writeParcelable(abortedAudioGroup, flags)
        parcel?.writeByte((if(showingDetailView) 1 else 0).toByte())
        parcel?.writeByte((if(showingGridView) 1 else 0).toByte())
        parcel?.writeInt(state.ordinal)
        parcel?.writeInt(lastState.ordinal)
        parcel?.writeLong(startConnectionTimeout)
    }



    // RMC
    fun getCurrentRMCLanguage() : String{
        // For example, with locales ["German", "English"] and index 1 this returns "English"; an
        // empty list returns "Unknown".
        if (rmcLanguagesLocales.size > rmcActiveLanguageIndex){
            return rmcLanguagesLocales.get(rmcActiveLanguageIndex)
        }else{
            return "Unknown"
        }

    }

    fun setCurrentRMCLanguage(index: Int){
        // An out-of-range index falls back to 0, even when the list is empty, and the channel id
        // is sent in every case.
        if (rmcLanguagesLocales.size <= index){
            rmcActiveLanguageIndex = 0
        }else{
            rmcActiveLanguageIndex = index
        }

        voiceGuideManagerProvider.audioStreamerSdk.setChannelId(rmcActiveLanguageIndex)
    }

    fun commandReceived(command: String) {
        try {
            // Handles input such as
            // {"type":"rmc","cmd":"active","state":true,"langs":["de","en"]}; any missing key
            // throws JSONException, which is logged, and the method returns.
            var json =  JSONObject(command)
            var type = json.getString("type")
            var cmd = json.getString("cmd")
            if(type == "rmc" && cmd == "active"){
                rmcActive = json.getBoolean("state")
                rmcLanguages.clear()
                rmcLanguagesLocales.clear()

                if(rmcActive){
                    val languages = json.getJSONArray("langs")
                    for (i in 0 until languages.length()){
                        rmcLanguages.add(languages.getString(i))

                        // The display name follows the default locale, so "de" shows as "German"
                        // under an English default.
                        var locale = Locale(languages.getString(i))
                        rmcLanguagesLocales.add(locale.displayLanguage)
                    }
                }else{
                    rmcActiveLanguageIndex = 0
                }

                // An index that is still in range of the new list is kept; otherwise it falls back
                // to 0.
                setCurrentRMCLanguage(rmcActiveLanguageIndex)

                rmcStateChangedHandler?.invoke(rmcActive, rmcLanguages, rmcLanguagesLocales, rmcActiveLanguageIndex)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Android uses this to rebuild instances through the Parcel constructor.
     */
    companion object CREATOR : Parcelable.Creator<ConnectionLogicService> {
        override fun createFromParcel(parcel: Parcel): ConnectionLogicService {
            return ConnectionLogicService(parcel)
        }

        override fun newArray(size: Int): Array<ConnectionLogicService?> {
            return arrayOfNulls(size)
        }
    }
}
