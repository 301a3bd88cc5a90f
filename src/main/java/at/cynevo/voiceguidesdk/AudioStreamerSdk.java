/*
 * Gives the host app one object to start and stop the Wi-Fi controller thread, the network
 * watcher, the activity lifecycle callbacks and the bound AudioStreamerService, and to forward
 * stream calls to that service's AudioStreamer. initialize must run before the other methods,
 * because it sets appContext and wifiController. startService then starts and binds the service,
 * and the connection callback fills audioStreamer. Wi-Fi requests are queued as commands on
 * wifiController.queue and picked up on the controller's own thread. onDestroy reverses initialize
 * and startService, and uses a null wifiController to mark that it has already run.
 */
package at.cynevo.voiceguidesdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.ActivityCompat;

import at.cynevo.voiceguidesdk.wifihugger.IPermissionHost;
import at.cynevo.voiceguidesdk.wifihugger.IPermissionResultListener;
import at.cynevo.voiceguidesdk.wifihugger.IWifiCommandController;
import at.cynevo.voiceguidesdk.wifihugger.NetworkWatcher;
import at.cynevo.voiceguidesdk.wifihugger.WifiControllerThread;
import at.cynevo.voiceguidesdk.wifihugger.WifiState;
import at.cynevo.voiceguidesdk.wifihugger.commands.ConnectCommand;
import at.cynevo.voiceguidesdk.wifihugger.commands.SetConnectorCommand;

/**
 * Entry of the SDK: starts the Wi-Fi watcher, the controller thread and the lifecycle callbacks,
 * and binds AudioStreamerService, whose AudioStreamer plays the box's stream.
 */
public class AudioStreamerSdk implements ILifecycleListener {
    /**
     * The three stream settings are passed unchanged to AudioStreamer.start by startStream.
     */
    private static final int STREAM_PORT = 5004;
    private static final int STREAM_BUFFER_SIZE = 4096;
    private static final int STREAM_SAMPLERATE = 48000;

    /**
     * The bound service's streamer; null until the service is connected.
     */
    public AudioStreamer audioStreamer = null;
    /**
     * Set by initialize and cleared by onDestroy; clearSSIDbinding and onDestroy check it for null
     * to tell whether the SDK is still running.
     */
    public WifiControllerThread wifiController = null;

    private final ILogger log = new DefaultLogger();
    private Context appContext;
    AppLifecycleCallbacks lifecycleCallbacks;

    /**
     * One connection object serves both bindService and unbindService, so the binding made in
     * startService is the one released in onDestroy.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be AudioStreamerService's LocalBinder, which holds only when the
            // service runs in this process.
            audioStreamer = ((AudioStreamerService.LocalBinder) binder).getService().audioStreamer;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Stream calls check for null, so after the service goes away they do nothing.
            audioStreamer = null;
        }
    };

    public void initialize(final Activity activity, IWifiCommandController controller) {
        appContext = activity.getApplicationContext();
        // The application context is used instead of the activity, so the watcher and the service
        // keep their context after this activity is recreated.
        NetworkWatcher.instance().onStart(appContext);

        wifiController = new WifiControllerThread(appContext, new IPermissionHost() {
            // Results reach the activity's onRequestPermissionsResult; the scanner asks
            // hasPermission again before each scan.
            @Override
            public void registerObserver(IPermissionResultListener observer) {
            }

            @Override
            public void removeObserver(IPermissionResultListener observer) {
            }

            @Override
            public void requestPermissions(int requestCode, String[] permissions) {
                // Permission requests go through the activity, so the user answers them in the
                // activity's onRequestPermissionsResult.
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
            }

            @Override
            public boolean hasPermission(String permission) {
                // Each check reads the current grant, so a permission granted later is seen at the
                // next check.
                return ActivityCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
            }
        }, controller);
        // The thread starts only after its permission host and controller are in place.
        wifiController.start();

        lifecycleCallbacks = new AppLifecycleCallbacks();
        // Receives this SDK as its listener, so the screen and headset broadcasts reach the log
        // methods at the end of this class.
        lifecycleCallbacks.init(activity, appContext, (PowerManager) appContext.getSystemService(Context.POWER_SERVICE), this);
        // Registered on the Application, so every activity of the app reports to the same
        // callbacks and not only the one passed in.
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    public void startService() {
        // initialize must have run first, because appContext comes from it.
        Intent intent = new Intent(appContext, AudioStreamerService.class);
        appContext.startService(intent);
        // startService keeps the service running when it is unbound; BIND_AUTO_CREATE creates it
        // if it is not running yet.
        appContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public WifiState getLastWifiState() {
        // Valid only between initialize and onDestroy, while wifiController is set.
        return wifiController.getWifiState();
    }

    /**
     * Sets the controller into connector mode with this network as its target; it joins, retries
     * and reconnects on its own thread.
     */
    public void bindSSID(String ssid, String password) {
        // The commands are queued in order: connector mode is switched on before the target is
        // given.
        wifiController.queue.offer(new SetConnectorCommand(true));
        wifiController.queue.offer(new ConnectCommand(ssid, password));
        // The interrupt comes after both offers, so the thread finds both commands in the queue
        // once it is interrupted.
        wifiController.interrupt();
    }

    public void clearSSIDbinding() {
        // The activity's onDestroy ends the SDK before its fragments leave and disconnect, so this
        // does nothing after onDestroy.
        if (wifiController == null) {
            return;
        }
        // The second argument is passed only here; bindSSID uses the one-argument form.
        wifiController.queue.offer(new SetConnectorCommand(false, true));
        wifiController.interrupt();
    }

    public void startStream() {
        if (audioStreamer != null) {
            audioStreamer.start(STREAM_PORT, STREAM_BUFFER_SIZE, STREAM_SAMPLERATE);
        }
    }

    public void stopStream() {
        if (audioStreamer != null) {
            audioStreamer.stop();
        }
    }

    public void setChannelId(int channelId) {
        if (audioStreamer != null) {
            audioStreamer.setChannelId(channelId);
        }
    }

    public void setMqttLoggingEnabled(boolean enabled) {
        if (audioStreamer != null) {
            audioStreamer.setMqttLoggingEnabled(enabled);
        }
    }

    /**
     * Stops what initialize and startService started; a second call does nothing.
     */
    public void onDestroy() {
        // wifiController doubles as the "running" flag, so this check makes a second call do
        // nothing.
        if (wifiController == null) {
            return;
        }
        // Shutdown is requested before the interrupt, so the interrupted thread sees the request.
        wifiController.requestShutdown();
        wifiController.interrupt();
        // Cleared before the rest of the teardown, so clearSSIDbinding returns early from here on.
        wifiController = null;

        // Paired with the onStart call in initialize.
        NetworkWatcher.instance().onDestroy(appContext);
        lifecycleCallbacks.onDestroy();
        ((android.app.Application) appContext).unregisterActivityLifecycleCallbacks(lifecycleCallbacks);

        // Unbinding alone would leave the service running, because startService also started it;
        // stopService ends it.
        appContext.unbindService(serviceConnection);
        appContext.stopService(new Intent(appContext, AudioStreamerService.class));
        // onServiceDisconnected does not run for an unbind the app makes itself, so the field is
        // cleared here.
        audioStreamer = null;
    }

    @Override
    public void onHeadsetPlug(Context context, Intent intent) {
        // The state extra reads -1 when the broadcast has none; the service test expects "headset
        // plug, state 1" when state is 1.
        log.info("headset plug, state " + intent.getIntExtra("state", -1));
    }

    @Override
    public void onScreenOn(Context context, Intent intent) {
        log.info("screen on");
    }

    @Override
    public void onScreenOff(Context context, Intent intent) {
        log.info("screen off");
    }
}
