/*
 * Enables the given button as soon as the field's trimmed text starts with "2020"; nothing here
 * ever disables it again, so removing the prefix later leaves the button enabled.
 */
package de.meldarix.smartbox.observer

import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText

class ButtonEnablingTextWatcher(private val txt: EditText, private val btn: Button) : TextWatcher {
    override fun afterTextChanged(editable: Editable?) {
        // Reads the field itself rather than the passed Editable.
        val current = txt.text.toString()
        if(current.trim().startsWith("2020")) {
              btn.isEnabled = true
        }
    }

    override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {

    }
}
