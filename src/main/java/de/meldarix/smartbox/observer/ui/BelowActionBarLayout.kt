package de.meldarix.smartbox.observer.ui

import android.content.Context
import android.util.AttributeSet
import android.view.ViewTreeObserver
import android.view.WindowInsets
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity

/**
 * Container of the screens: starts its content below the action bar while the bar shows. With the
 * window's stable layout flag, AppCompat hands on the bar's height as a top inset whether the bar
 * shows or not, so the inset is taken only while it shows. The bar shows and hides without this
 * view being measured again, so the padding is checked before each draw.
 */
class BelowActionBarLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), ViewTreeObserver.OnPreDrawListener {
    private var topInset = 0

    override fun onApplyWindowInsets(insets: WindowInsets): WindowInsets {
        topInset = insets.systemWindowInsetTop
        return insets
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        viewTreeObserver.addOnPreDrawListener(this)
    }

    override fun onDetachedFromWindow() {
        viewTreeObserver.removeOnPreDrawListener(this)
        super.onDetachedFromWindow()
    }

    override fun onPreDraw(): Boolean {
        val top = if((context as? AppCompatActivity)?.supportActionBar?.isShowing == true) topInset else 0
        if(paddingTop == top) return true
        // Skips this draw; the new padding is laid out and drawn in the next pass.
        setPadding(paddingLeft, top, paddingRight, paddingBottom)
        return false
    }
}
