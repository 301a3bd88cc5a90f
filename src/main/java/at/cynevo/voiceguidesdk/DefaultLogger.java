/*
 * Sends ILogger calls to logcat under one tag at info, error or warning level, and prefixes
 * native-code messages so they can be told apart.
 */
package at.cynevo.voiceguidesdk;

import android.util.Log;

public class DefaultLogger implements ILogger {

    @Override
    public void info(String text) {
        Log.i("AudioStreamer", text);
    }
    @Override
    public void error(String text) {
        Log.e("AudioStreamer", text);
    }
    @Override
    public void warning(String text) {
        Log.w("AudioStreamer", text);
    }

    @Override
    public void infoFromNative(String text) {
        Log.i("AudioStreamer",  "NATIVE:  " + text);
    }
}
