/*
 * Shows the screen for a connected audio group: its title, a disconnect button with a confirmation
 * dialog, a volume seekbar bound to the music stream, a language spinner and a status area themed
 * in success or warning colours. onCreateView reads the connection service once and picks a status
 * theme, and onViewCreated then wires the views. The show* methods post their view changes to the
 * main looper, so they can be called from any thread and before the view exists. Each posted
 * change looks the views up again and is skipped when the view is gone.
 */
package de.meldarix.smartbox.observer.ui.groupdetail

import android.content.Context
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import de.meldarix.smartbox.observer.MainActivity
import de.meldarix.smartbox.observer.R
import de.meldarix.smartbox.observer.audiogroup.AudioGroup
import de.meldarix.smartbox.observer.connection.ConnectionLogicService
import de.meldarix.smartbox.observer.connection.VOICEGUIDE_STATES

/**
 * View that will be shows after audio hardware is connected successfully
 * This view shows the group name, disconnect button, volume controls and the mute banner
 */
class ConnectionSuccessfulFragment(val audioGroup: AudioGroup, val disconnectHandler: () -> Unit): Fragment(), SeekBar.OnSeekBarChangeListener{
    // Used when the fragment manager restores this view; the group detail replaces it with a fully
    // built one as soon as its own view is back.
    constructor() : this(AudioGroup("", "", "", ""), {})

    /**
     * Taken from the activity's volume observer in onCreateView, so it is ready before
     * onViewCreated sets up the seekbar.
     */
    lateinit var audioManager: AudioManager
    /**
     * Assigned in onViewCreated before the seekbar listener is attached, because onProgressChanged
     * writes its background.
     */
    lateinit var volumeIconView: ImageView
    /**
     * Taken from the activity in onCreateView and used for the status checks, the mute bit and the
     * language choice.
     */
    lateinit var connectionLogicService: ConnectionLogicService

    /**
     * Set in initVolumeControls; showRmcView fills it with the language locales.
     */
    lateinit var langSelectionPopup: Spinner
    /**
     * Hidden when the view is built and shown only by showRmcView.
     */
    lateinit var rmcContainer: LinearLayout

    /**
     * Create view and update state once
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Set state once
        val mainActivity = activity as MainActivity
        // Both services come from MainActivity, so this fragment only works inside that activity.
        audioManager = mainActivity.volumeObserver.audioManager
        connectionLogicService = mainActivity.connectionLogicService

        // When the service is not connected, no status theme is applied and the layout keeps its
        // defaults.
        if(connectionLogicService.connected) {
            // The mute bit on the streamer takes precedence over the service state. A muted stream
            // shows the mute banner even when the state reads CONNECTED_AND_STREAMING. After a
            // restart the streamer is null until the service is bound again.
            if(connectionLogicService.voiceGuideManagerProvider.audioStreamerSdk.audioStreamer?.isAudioMuteBitEnabled() == true){
                // The theme change is posted rather than applied now, so it runs after this method
                // returns the inflated view and onViewCreated has set it up.
                showMuteState()
            }else if(connectionLogicService.state == VOICEGUIDE_STATES.AUDIO_MUTED){
                // Reached only when the streamer is null or its mute bit is off.
                showMuteState()
            }else if(connectionLogicService.state == VOICEGUIDE_STATES.NO_AUDIO_DATA){
                // showNoAudioDataState can swap this message for a mobile-data hint.
                showNoAudioDataState()
            }else if(connectionLogicService.state == VOICEGUIDE_STATES.CONNECTED_AND_STREAMING){
                // Any other state leaves the layout's default look.
                showSuccessState()
            }

            // initVolumeControls hides the container during onViewCreated, and the runnable posted
            // here runs after that, so the container ends up visible.
            if(connectionLogicService.rmcActive){
                showRmcView(connectionLogicService.rmcLanguages, connectionLogicService.rmcLanguagesLocales, connectionLogicService.rmcActiveLanguageIndex)
            }
        }

        // Inflated without attaching; the fragment manager adds the view to the container.
        return inflater.inflate(R.layout.fragment_connection_successful, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (activity as MainActivity).updateBottomNavbarTint(R.color.colorSuccess)
        // Must be set before initVolumeControls attaches the listener that uses it.
        volumeIconView = view.findViewById(R.id.volume_icon)

        // Set group title
        view.findViewById<TextView>(R.id.toolbar_title).text = getString(R.string.group, audioGroup.shortName)

        // Wires the disconnect button, the volume seekbar and the language views, and hides the
        // language container.
        initVolumeControls(view)

        (activity as MainActivity).initBackButton(view, true)
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Expects the inflated fragment view, and needs audioManager to be set by onCreateView first.
     */
    fun initVolumeControls(view: View){
        // Set disconnect button
        view.findViewById<Button>(R.id.disconnect_button).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Disconnecting happens only after the user confirms.
                showDisconnectDialog()
            }
        })

        val volumeSeekbar: SeekBar = view.findViewById(R.id.volume_control)
        // The seekbar range follows the device's music stream steps, so one seekbar unit is one
        // volume index.
        volumeSeekbar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC))
        // The progress is set before the listener is attached, so this first value does not call
        // setStreamVolume and does not change the icon.
        volumeSeekbar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC))
        (activity as MainActivity).volumeObserver.setVolumeSeekbar(volumeSeekbar)
        // From here on, every progress change is written back to the stream, whether the user or
        // the observer moved it.
        volumeSeekbar.setOnSeekBarChangeListener(this)

        langSelectionPopup = view.findViewById(R.id.langSelectionPopup)
        rmcContainer = view.findViewById(R.id.rmcContainer)
        // Hidden by default; the language spinner is shown only when showRmcView runs.
        rmcContainer.visibility = View.GONE
    }

    /**
     * fromUser is ignored, so programmatic changes also set the stream volume. Flag 0 changes the
     * volume without showing the system volume UI.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        volumeIconView.background = getVolumeIcon(progress)
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0)
    }
    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}

    /**
     * Get icon drawable for volume status
     */
    fun getVolumeIcon(volume: Int): Drawable? {
        // Returns null when detached, which clears the icon background.
        if(activity == null){ return null }
        // The limit 8 is a raw stream index and is not scaled to the maximum. On a stream with a
        // maximum of 15, index 0 shows mute, 5 shows down and 9 shows up.
        if(volume == 0){
            return ContextCompat.getDrawable(activity!!, R.drawable.ic_volume_mute_black_24dp)
        }else if(volume <= 8){
            return ContextCompat.getDrawable(activity!!, R.drawable.ic_volume_down_black_24dp)
        }else{
            return ContextCompat.getDrawable(activity!!, R.drawable.ic_volume_up_black_24dp)
        }
    }

    /**
     * Shows the dialog for disconnecting the current group.
     * confirm with "Disconnect", or cancel with "Cancel".
     *
     * will call [disconnectHandler] on confirm and do nothing on cancel
     */
    fun showDisconnectDialog(){
        // Needs an attached context, so it is only meant to run from the button click while the
        // view is shown.
        val builder = AlertDialog.Builder(context!!)
        with(builder)
        {
            setTitle(getString(R.string.disconnect))
            setMessage(getString(R.string.doYouReallyWantToDisconnect))
            setPositiveButton("Disconnect", object: DialogInterface.OnClickListener{
                override fun onClick(dialogInterface: DialogInterface?, which: Int) {
                    // For a fragment made with the no-argument constructor this handler does
                    // nothing.
                    disconnectHandler()
                }
            })
            // A null listener only closes the dialog.
            setNegativeButton("Cancel", null)
            val alert = create()
            alert.show()
        }
    }

    /**
     * Posted to the main looper so service callbacks on other threads can call it.
     */
    fun hideRmcView(){
        Handler(Looper.getMainLooper()).post(object : Runnable{
            override fun run() {
                rmcContainer.visibility = View.GONE
            }
        })
    }
    /**
     * The spinner lists rmcLanguagesLocales, and rmcActiveLanguageIndex must be a valid position
     * in that list.
     */
    fun showRmcView(rmcLanguages: ArrayList<String>, rmcLanguagesLocales: ArrayList<String>, rmcActiveLanguageIndex: Int){
        Handler(Looper.getMainLooper()).post(object : Runnable{
            override fun run() {
                try{
                    rmcContainer.visibility = View.VISIBLE
                    (view?: return).let {
                        val adapter = ArrayAdapter(it.context, android.R.layout.simple_spinner_item, rmcLanguagesLocales.toList())
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                        langSelectionPopup.adapter = adapter
                        // The selection is set before the listener is attached.
                        langSelectionPopup.setSelection(rmcActiveLanguageIndex)
                        langSelectionPopup.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
                            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                                // The spinner position is passed as is, so the locale list order
                                // must match the service's language indices.
                                connectionLogicService.setCurrentRMCLanguage(position)
                            }
                            override fun onNothingSelected(parent: AdapterView<*>?) {}
                        }
                    }
                }catch (e: Exception){}
            }
        })
    }

    /**
     * Show UI/theme for muted audio state
     */
    fun showMuteState(){
        // The muted message goes into the warning theme's secondary text.
        showWarningState(R.string.audioMuted)
    }

    /**
     * Returns true only if some SIM slot is ready and the streamer's wifi controller reports
     * mobile data as active.
     */
    fun mobileDataActive(): Boolean{
        var hasSimCard = false
        (context?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)?.let{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Checks each slot and stops at the first ready one. With slots absent/ready,
                // hasSimCard ends false then true.
                for (slotIndex in 0 until it.phoneCount) {
                    hasSimCard = it.getSimState(slotIndex) == TelephonyManager.SIM_STATE_READY
                    if(hasSimCard){ break }
                }
            } else {
                // Before API 26 only the default SIM state is checked.
                hasSimCard = it.simState == TelephonyManager.SIM_STATE_READY
            }
        }
        if(hasSimCard){
            return (activity as MainActivity).connectionLogicService.voiceGuideManagerProvider.audioStreamerSdk.wifiController.isMobileDataActive()
        }
        return false
    }

    /**
     * With no audio, active mobile data is treated as the likely cause, and the user is shown a
     * hint and an alert.
     */
    fun showNoAudioDataState(){
        if(activity == null){ return }
        if(mobileDataActive()){
            showWarningState(R.string.checkMobileData)
            // The alert is posted so it opens after the current UI work and does not block it.
            Handler(Looper.getMainLooper()).post(object : Runnable{
                override fun run() {
                    (activity as MainActivity).buildAlertMessageMobileData()
                }
            })
        }else {
            // Without a ready SIM or active mobile data, the generic no-audio message is shown.
            showWarningState(R.string.noAudioData)
        }
    }

    /**
     * Show UI/theme for a warning state with the given message
     */
    fun showWarningState(textId: Int){
        // Does nothing when detached; the runnable also uses activity!! for its resources.
        if(activity == null){ return }
        // Each view is looked up again inside the runnable because the view may have been
        // recreated or removed since the call.
        Handler(Looper.getMainLooper()).post(object : Runnable{
            override fun run() {
                (activity as MainActivity).updateBottomNavbarTint(R.color.colorWarning)
                view?.let { (it.findViewById(R.id.toolbar) as? Toolbar)?.background = ContextCompat.getDrawable(activity!!, R.drawable.curve_toolbar_bg_warning)}
                view?.let { (it.findViewById(R.id.disconnect_button) as? Button)?.background = ContextCompat.getDrawable(activity!!, R.drawable.round_button_warning)}
                // The main status text always reads "no audio", while textId only sets the
                // secondary line below it.
                view?.let { (it.findViewById(R.id.connectedText) as? TextView)?.setText(R.string.noAudio) }
                view?.let { (it.findViewById(R.id.connectedText) as? TextView)?.setTextColor(ContextCompat.getColor(activity!!, R.color.colorWarning)) }
                // The secondary line is made visible before its text is set, so the muted or
                // mobile-data reason shows under the status.
                view?.let { (it.findViewById(R.id.mutedText) as? TextView)?.visibility = View.VISIBLE }
                view?.let { (it.findViewById(R.id.mutedText) as? TextView)?.text = getString(textId) }
                // Seekbar, thumb and volume icon all take the warning colour, to match the toolbar
                // and navbar.
                view?.let { (it.findViewById(R.id.volume_control) as? SeekBar)?.progressTintList = ColorStateList.valueOf(ContextCompat.getColor(activity!!, R.color.colorWarning)) }
                view?.let { (it.findViewById(R.id.volume_control) as? SeekBar)?.thumbTintList = ColorStateList.valueOf(ContextCompat.getColor(activity!!, R.color.colorWarning)) }
                view?.let { (it.findViewById(R.id.volume_icon) as? ImageView)?.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(activity!!, R.color.colorWarning)) }
            }
        })
    }

    /**
     * Show UI/theme for connected and streaming state
     */
    fun showSuccessState(){
        // Same guard and posting as showWarningState; this method undoes its colours and texts.
        if(activity == null){ return }
        Handler(Looper.getMainLooper()).post(object : Runnable{
            override fun run() {
                (activity as MainActivity).updateBottomNavbarTint(R.color.colorSuccess)
                // Restores the success backgrounds that showWarningState replaced.
                view?.let { (it.findViewById(R.id.toolbar) as? Toolbar)?.background = ContextCompat.getDrawable(activity!!, R.drawable.curve_toolbar_bg_success)}
                view?.let { (it.findViewById(R.id.disconnect_button) as? Button)?.background = ContextCompat.getDrawable(activity!!, R.drawable.round_button_success)}
                view?.let { (it.findViewById(R.id.connectedText) as? TextView)?.setText(R.string.connected) }
                view?.let { (it.findViewById(R.id.connectedText) as? TextView)?.setTextColor(ContextCompat.getColor(activity!!, R.color.colorSuccess)) }
                // INVISIBLE keeps the line's space in the layout, so the layout does not shift
                // when the warning returns.
                view?.let { (it.findViewById(R.id.mutedText) as? TextView)?.visibility = View.INVISIBLE }
                // Tints go back to the success colour; the message text of the secondary line
                // stays set but is hidden.
                view?.let { (it.findViewById(R.id.volume_control) as? SeekBar)?.progressTintList = ColorStateList.valueOf(ContextCompat.getColor(activity!!, R.color.colorSuccess)) }
                view?.let { (it.findViewById(R.id.volume_control) as? SeekBar)?.thumbTintList = ColorStateList.valueOf(ContextCompat.getColor(activity!!, R.color.colorSuccess)) }
                view?.let { (it.findViewById(R.id.volume_icon) as? ImageView)?.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(activity!!, R.color.colorSuccess)) }
            }
        })
    }
}
