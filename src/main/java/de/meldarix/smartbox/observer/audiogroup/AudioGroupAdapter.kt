/*
 * Feeds a list view with one square button per AudioGroup, coloured from the live state of
 * ConnectionLogicService. getView reuses recycled buttons and sets their background again on every
 * bind. Each button's id is its list index, worked out from shortName, and the shared onClick uses
 * that index to open the group detail screen with the group in a Bundle under "audiogroup".
 */
package de.meldarix.smartbox.observer.audiogroup

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.navigation.NavController
import de.meldarix.smartbox.observer.R
import de.meldarix.smartbox.observer.connection.ConnectionLogicService
import de.meldarix.smartbox.observer.connection.VOICEGUIDE_STATES

class AudioGroupAdapter(
     val mContext: Context,
     val navController: NavController,
     val connectionLogicService: ConnectionLogicService,
     val audioGroupList: List<AudioGroup>
) : BaseAdapter(), View.OnClickListener {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        var button: Button
        val audioGroup = audioGroupList[position]

        if (convertView != null) {
            // A recycled button keeps the styling and click listener it got when it was first
            // created.
            button = convertView as Button
        } else {
            button = Button(mContext)
            button.setTextColor(ContextCompat.getColor(mContext
                , R.color.white))
            button.textSize = 35f

            // Converts 92 dp to pixels; for example, a density of 2.0 gives 184 px.
            val buttonSizeInPx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                92f,
                mContext.resources.displayMetrics
            ).toInt()
            button.layoutParams = ViewGroup.LayoutParams(buttonSizeInPx, buttonSizeInPx)
            button.width = buttonSizeInPx
            button.height = buttonSizeInPx
            // The padding is in raw pixels, not dp.
            button.setPadding(20, 20, 20, 20)

            button.setOnClickListener(this)

        }


        //show success, warning or error background
        val runningGroup = connectionLogicService.audioGroup
        // The button is highlighted only if its SSID matches the running group and the service
        // reports a connection.
        if(runningGroup?.ssid == audioGroup.ssid && connectionLogicService.connected) {
            // NO_AUDIO_DATA or AUDIO_MUTED shows the warning background, and any other state shows
            // success.
            if (listOf(VOICEGUIDE_STATES.NO_AUDIO_DATA, VOICEGUIDE_STATES.AUDIO_MUTED)
                    .contains(connectionLogicService.state)) {
                button.setBackgroundResource(R.drawable.round_button_warning)
            } else {
                button.setBackgroundResource(R.drawable.round_button_success)
            }
        } else {
            button.setBackgroundResource(R.drawable.round_button)
        }

        // For example, shortName "3" becomes id 2. onClick uses this id as the list index, so
        // short name n must sit at position n-1, and a non-numeric short name throws
        // NumberFormatException.
        button.id = audioGroup.shortName.toInt() - 1
        button.text = audioGroup.shortName

        return button
    }

    override fun getItem(position: Int): Any {
        return audioGroupList[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return audioGroupList.size
    }

    override fun onClick(v: View?) {
        // Looks up the group by the clicked button's id and passes it as a Parcelable argument to
        // the navigation action.
        navController.navigate(R.id.action_navigation_groups_to_groupDetail, bundleOf("audiogroup" to audioGroupList[v!!.id]))
    }

}
