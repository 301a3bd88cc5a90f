/*
 * Repeatedly collapses the system status bar panel by calling the platform StatusBarManager
 * through reflection, re-posting the same task on a shared Handler every 100 ms. collapseNow
 * starts the loop only when currentFocus and isPaused are both false. The task re-checks both
 * flags on every pass, so setting either one from outside stops the cycle. The Handler lives in
 * the companion object, so every instance shares one queue, and reset drops every pending
 * collapse.
 */
package de.meldarix.smartbox.observer

import android.content.Context
import android.os.Build
import android.os.Handler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

class BlockStatusBar(var context: Context, var isPaused: Boolean) {

     /**
      * The reflected collapse method, looked up again on every pass of the task and kept here
      * between passes.
      */
     var collapseStatusBar: Method? = null
     /**
      * Checked before the first post and on every pass; while true, no further collapse is
      * scheduled.
      */
     var currentFocus = false
     companion object{
          /**
           * Shared by all instances, so removing callbacks here also cancels tasks that other
           * instances posted.
           */
          var collapseNotificationHandler: Handler? = null
     }

     fun collapseNow() {
          // Initialize 'collapseNotificationHandler'
          if (collapseNotificationHandler == null) {
               // Created lazily so that reset can discard it; the no-argument Handler binds to the
               // calling thread's Looper, so collapseNow needs a thread that has one.
               collapseNotificationHandler = Handler()
          }

          if (!currentFocus && !isPaused) {
               // The first run is posted after 1 ms, and later runs reschedule themselves.
               collapseNotificationHandler!!.postDelayed(object : Runnable {
                    override fun run() {
                         val statusBarService = context.getSystemService("statusbar")
                         var statusbarManager: Class<*>? = null

                         try {
                              statusbarManager = Class.forName("android.app.StatusBarManager")
                         } catch (e: ClassNotFoundException) {
                              e.printStackTrace()
                         }

                         try {
                              // API levels above JELLY_BEAN (16) expose collapsePanels, while
                              // older levels expose collapse.
                              if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                                   collapseStatusBar = statusbarManager!!.getMethod("collapsePanels")
                              } else {
                                   collapseStatusBar = statusbarManager!!.getMethod("collapse")
                              }

                         } catch (e: NoSuchMethodException) {
                              e.printStackTrace()
                         }

                         collapseStatusBar!!.isAccessible = true
                         try {
                              collapseStatusBar!!.invoke(statusBarService)
                         } catch (e: IllegalArgumentException) {
                              e.printStackTrace()
                         } catch (e: IllegalAccessException) {
                              e.printStackTrace()
                         } catch (e: InvocationTargetException) {
                              e.printStackTrace()
                         }

                         // keep collapsing while not focused and not paused
                         if (!currentFocus && !isPaused) {
                              // Reposts this same runnable, which keeps collapsing every 100 ms
                              // until a flag changes.
                              collapseNotificationHandler!!.postDelayed(this, 100)
                         }

                         // When paused, clears every queued callback on the shared handler, not
                         // only this runnable.
                         if (!currentFocus && isPaused) {
                              collapseNotificationHandler!!.removeCallbacksAndMessages(null)
                         }
                    }
               }, 1)
          }
     }

     fun reset() {
          // Nulling the handler makes the next collapseNow create a fresh one.
          collapseNotificationHandler?.removeCallbacksAndMessages(null)
          collapseNotificationHandler = null

     }
}
