/*
 * Callback contract for headset plug and screen on/off events, each given the context and intent
 * of the event.
 */
package at.cynevo.voiceguidesdk;

import android.content.Context;
import android.content.Intent;

public interface ILifecycleListener {
    void onHeadsetPlug(Context context, Intent intent);
    void onScreenOn(Context context, Intent intent);
    void onScreenOff(Context context, Intent intent);
}
