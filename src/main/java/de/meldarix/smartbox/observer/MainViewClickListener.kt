/*
 * Rebuilds the activity's main view whenever the clicked view fires.
 */
package de.meldarix.smartbox.observer

import android.view.View

class MainViewClickListener(val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.mainView()
    }
}
