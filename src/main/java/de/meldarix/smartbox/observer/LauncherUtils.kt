/*
 * Writes a fixed package name into a text file in the public Downloads directory, then shuts the
 * app down. writeScenicLauncherAppFileDefault first calls requestWritePermission. If the
 * permission is missing, that call shows the system prompt and the write is skipped, so the caller
 * has to try again after the user grants it. After a successful write, the method stops the audio
 * streamer, removes the task and exits the process.
 */
package de.meldarix.smartbox.observer

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.ContentValues.TAG
import android.content.pm.PackageManager
import android.os.Environment
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.io.File
import java.io.PrintWriter

class LauncherUtils      {

     var SCENICLAUNCHERAPP = "com.scenictours.tailormadefull"
     /**
      * The path is resolved when a LauncherUtils object is constructed.
      */
     var SCENICLAUNCHERAPP_FILE = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "sceniclauncherapp.txt")

     fun writeScenicLauncherAppFileDefault(
          activity: MainActivity
     ) {
          if (!requestWritePermission(activity)) {
               return
          }

          try {
               // PrintWriter(File) truncates an existing file, so the file ends up holding only
               // the package name and a line separator.
               val out = PrintWriter(SCENICLAUNCHERAPP_FILE)
               out.println(SCENICLAUNCHERAPP)
               out.close()
               Log.e(
                    TAG,
                    "writeScenicLauncherAppFile() -> OK written"
                         + SCENICLAUNCHERAPP_FILE.absolutePath
               )

               // The streamer is stopped before the task is removed and the process is killed.
               activity.connectionLogicService.voiceGuideManagerProvider.audioStreamerSdk.onDestroy()
               activity.finishAndRemoveTask()
               System.exit(0)
          } catch (e: Exception) {
               // Also catches failures from the shutdown calls above, in which case the app keeps
               // running.
               Log.e(TAG, "writeScenicLauncherAppFile() -> Exception: " + e.message)
          }
     }

     /**
      * Returns true only if the permission is already granted. Otherwise it launches the request
      * with the activity's request code and returns false, and the result arrives later in the
      * activity's permission callback.
      */
     fun requestWritePermission(activity: MainActivity): Boolean {
          val permission = ContextCompat.checkSelfPermission(
               activity,
               WRITE_EXTERNAL_STORAGE
          )
          if (permission != PackageManager.PERMISSION_GRANTED) {
               ActivityCompat.requestPermissions(
                    activity, arrayOf<String>(WRITE_EXTERNAL_STORAGE),
                    activity.PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE
               )
               return false
          }
          return true
     }
}
