/*
 * Ties the app's activity lifecycle and the system screen and headset broadcasts to two wake locks
 * and to a list of ILifecycleListener observers. After init creates the locks and registers the
 * receiver, enableScreenLock and disableScreenLock set autoLock, and the activity start and stop
 * callbacks then acquire or release the proximity lock as the app enters or leaves the foreground.
 * Screen off and on broadcasts go to every listener and are recorded through AudioStreamer
 * analytics, while headset plug broadcasts go to listeners only. onDestroy undoes init by
 * unregistering, dropping listeners and releasing held locks.
 */
package at.cynevo.voiceguidesdk;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PowerManager;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class AppLifecycleCallbacks extends BroadcastReceiver implements Application.ActivityLifecycleCallbacks {

    /**
     * Each filter holds a single action, added in the static block below, and init registers this
     * receiver with all three.
     */
    private static final IntentFilter ACTION_SCREEN_OFF_ACTION = new IntentFilter();
    private static final IntentFilter ACTION_SCREEN_ON_ACTION = new IntentFilter();
    private static final IntentFilter ACTION_HEADSET_PLUG_ACTION = new IntentFilter();
    private Context appContext;

    private Activity hostActivity;
    PowerManager powerManager;
    PowerManager.WakeLock wakeLock;
    /**
     * Default flag for the proximity lock, kept whenever the reflective lookup in init does not
     * replace it.
     */
    int wakeLockFlag = PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK;  // = 0x00000020;
    private PowerManager.WakeLock wakeLockScreenDim;

    /**
     * True only while this object holds one acquire on wakeLock; that lock is reference counted by
     * default, so this flag keeps acquires and releases paired.
     */
    private boolean acquired = false;
    private boolean appIsForground = false;
    /**
     * Activities between start and stop. A new activity starts before the one it replaces stops,
     * so the app leaves the foreground only when this drops to 0.
     */
    private int startedActivities = 0;
    private boolean autoLock = false;

    private ArrayList<ILifecycleListener> listeners = new ArrayList<>();


    public void init(Activity activity, Context context, PowerManager powerManager,
                     ILifecycleListener listener) {
        appContext = context;
        this.powerManager = powerManager;
        hostActivity = activity;

        // Both locks are created only if the native display wake lock setting is on when init
        // runs; otherwise they stay null and the lock methods skip them.
        if (AudioStreamer.isDisplayWakeLockEnabled()) {
            // Any failure in this lookup is swallowed, leaving wakeLockFlag at its default.
            try {
                Class clazz = PowerManager.class.getClass();
                Field f = clazz.getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
                wakeLockFlag = f.getInt(null);
            } catch (Throwable t) {
            }
            wakeLock = this.powerManager.newWakeLock(wakeLockFlag, "AudioStreamer:ProximityLock");

            // ACQUIRE_CAUSES_WAKEUP makes acquiring this lock turn the screen on, and with
            // reference counting off a single release frees it however often it was acquired.
            wakeLockScreenDim = this.powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "voiceguide:dimLock");
            wakeLockScreenDim.setReferenceCounted(false);

        } else {
            wakeLock = null;
            wakeLockScreenDim = null;
        }

        registerObserver(listener);

        // The same receiver is registered once per filter.
        appContext.registerReceiver(this, ACTION_SCREEN_OFF_ACTION);
        appContext.registerReceiver(this, ACTION_SCREEN_ON_ACTION);
        appContext.registerReceiver(this, ACTION_HEADSET_PLUG_ACTION);
    }

    public void onDestroy() {
        try {
            // One unregister call removes this receiver for all three filters.
            appContext.unregisterReceiver(this);
            listeners.clear();
            if (wakeLockScreenDim != null) {
                wakeLockScreenDim.release();
                wakeLockScreenDim = null;
            }
            if (wakeLock != null) {
                // Released only if this object acquired it, so a lock that is not held is not
                // released.
                if (acquired) {
                    wakeLock.release();
                    acquired = false;
                }
                wakeLock = null;
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    /**
     * Sets autoLock so later foreground changes also manage the lock, then acquires at once; the
     * proximity lock is taken now only if the app is already in the foreground.
     */
    public void enableScreenLock() {
        autoLock = true;
        acquireIfNotLocked();
    }

    public void disableScreenLock() {
        autoLock = false;
        releaseIfAcquired();
    }

    /**
     * Takes the dim lock whenever it exists, but the proximity lock only when this object does not
     * hold it, the app is in the foreground and the lock was created; returns true only when the
     * proximity lock was newly acquired.
     */
    public boolean acquireIfNotLocked() {
        if (wakeLockScreenDim != null) {
            if (!wakeLockScreenDim.isHeld())
                wakeLockScreenDim.acquire();
        }

        if (!acquired && appIsForground && wakeLock != null)  {
            wakeLock.acquire();
            acquired = true;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true only when this call released the proximity lock.
     */
    public boolean releaseIfAcquired() {
        // always release the dimmable lock first
        if (wakeLockScreenDim != null) {
            if (wakeLockScreenDim.isHeld()) {
                wakeLockScreenDim.release();
            }
        }

        if (acquired) {
            wakeLock.release();
            acquired = false;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Every start marks the app as foreground, whether or not it already was.
        startedActivities++;
        appIsForground = true;
        if (autoLock) {
            acquireIfNotLocked();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Clamped at zero so an unmatched stop cannot drive the count negative. Example: A starts
        // (1), B starts (2), A stops (1) and returns early; B stops (0), so the app leaves the
        // foreground and, with autoLock set, the locks are released.
        startedActivities = Math.max(0, startedActivities - 1);
        if (startedActivities > 0) {
            return;
        }
        appIsForground = false;
        if (autoLock) {
            releaseIfAcquired();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {

            // On screen off the dim lock is released and, with autoLock set, acquired again, which
            // through ACQUIRE_CAUSES_WAKEUP asks for the screen to come back on.
            if (AudioStreamer.isDisplayWakeLockEnabled()) {
                if (wakeLockScreenDim.isHeld()){
                    wakeLockScreenDim.release();
                }
                if (autoLock) {
                    if (!wakeLockScreenDim.isHeld()) {
                        wakeLockScreenDim.acquire();
                    }
                }
            }
            for (ILifecycleListener listener : listeners) {
                listener.onScreenOff(context, intent);
            }
            AudioStreamer.addAnalyticsRecordForScreen(false);
        }

        // Each action is tested on its own; an intent matches at most one of the three.
        if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            for (ILifecycleListener listener : listeners) {
                listener.onScreenOn(context, intent);
            }
            AudioStreamer.addAnalyticsRecordForScreen(true);
        }

        if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
            for (ILifecycleListener listener : listeners) {
                listener.onHeadsetPlug(context, intent);
            }
        }
    }

    static {
        // Runs at class load, so the filters are filled before any init registers them.
        ACTION_SCREEN_OFF_ACTION.addAction(Intent.ACTION_SCREEN_OFF);
        ACTION_SCREEN_ON_ACTION.addAction(Intent.ACTION_SCREEN_ON);
        ACTION_HEADSET_PLUG_ACTION.addAction(Intent.ACTION_HEADSET_PLUG);
    }

    public void registerObserver(ILifecycleListener listener) {
        // Duplicate listeners are ignored, so each one is called once per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeObserver(ILifecycleListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }
}
