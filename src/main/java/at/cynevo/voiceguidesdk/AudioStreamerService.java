/*
 * Foreground Android service that keeps an AudioStreamer running while holding the CPU, Wi-Fi and
 * multicast reception awake. onCreate runs its setup in order: it reads the app label, creates the
 * notification channel, takes the three locks, creates and inits the streamer, goes foreground
 * with an ongoing notification that reopens the app's launcher activity, and then hands the
 * streamer a persistent install ID and device build details. In-process clients bind, call
 * LocalBinder.getService and use the public audioStreamer field. A start intent with action
 * STOPFOREGROUND_ACTION ends the service, and onDestroy releases the locks and stops the streamer.
 */
package at.cynevo.voiceguidesdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import java.util.Random;
import java.util.UUID;

public class AudioStreamerService extends Service
{
    private static final String TAG = "AudioStreamerService";
    /**
     * Created in onCreate and set to null in onDestroy, so bound clients must expect null before
     * setup finishes, after destruction, or when setup threw before reaching the streamer.
     */
    public AudioStreamer audioStreamer;
    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
    /**
     * Cached for the whole process after the first id() call, so later calls skip
     * SharedPreferences.
     */
    private static String uniqueID = null;

    private final IBinder binder = new LocalBinder();
    /**
     * The same ID is used both to create the channel and to build the notification on API 26 and
     * up, so the two must match.
     */
    String CHANNEL_ID = "VoiceGuide:Channel";

    PowerManager.WakeLock wakeLock;
    WifiManager.WifiLock wifiLock;
    WifiManager.MulticastLock multicastLock;

    String appName = "";

    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    public IBinder onUnBind(Intent intent) { return null; }

    public class LocalBinder extends Binder
    {
        public AudioStreamerService getService()
        {
            return AudioStreamerService.this;
        }
    }

    @Override
    public void onCreate() {
        // Any exception in setup is only logged and skips every later step. For example, a failure
        // while creating the locks leaves audioStreamer null and the service not in the
        // foreground.
        try{
            super.onCreate();

            ApplicationInfo applicationInfo = getApplicationContext().getApplicationInfo();
            int stringId = applicationInfo.labelRes;
            // labelRes is 0 when the label is a literal string rather than a resource, so
            // nonLocalizedLabel is read instead.
            appName = stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : getApplicationContext().getString(stringId);

            // The channel has to exist before startForeground posts a notification that uses it.
            createNotificationChannel();

            PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "voiceGuide:ServiceLock");
            // Without reference counting, one release frees the lock however many times it was
            // acquired, which keeps aquireLocks and releaseLocks symmetric.
            wakeLock.setReferenceCounted(false);

            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "vc-wl-srv");
            wifiLock.setReferenceCounted(false);

            multicastLock = wm.createMulticastLock("vc-ml-srv");
            multicastLock.setReferenceCounted(false);

            aquireLocks();

            audioStreamer = new AudioStreamer();
            audioStreamer.init();

            String packageName = getApplicationContext().getPackageName();

            // This is used only to find the launcher activity's class name. If the package has no
            // launcher activity it is null, and the getComponent call below throws, which ends
            // setup in the catch before the service goes foreground.
            Intent notificationIntent = getPackageManager().getLaunchIntentForPackage(packageName);

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);

            intent.setComponent(new ComponentName(getApplicationContext().getPackageName(), notificationIntent.getComponent().getClassName()));

            //use random to always add "new" notification intent
            Random rn = new Random();

            // PendingIntents are matched on request code plus intent, so a random code means
            // FLAG_UPDATE_CURRENT seldom finds an earlier one to update.
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), rn.nextInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification notification = null;
            //noinspection ConstantConditions
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O)
            {
                notification = new NotificationCompat.Builder(this)
                        .setContentTitle(appName)
                        .setContentText("VoiceGuide active")
                        .setOngoing(true)
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(android.R.drawable.stat_sys_speakerphone)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .build();
            }
            else
            {
                notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setContentTitle(appName)
                        .setContentText("VoiceGuide active")
                        .setOngoing(true)
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(android.R.drawable.stat_sys_speakerphone)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .build();
            }

            if(notification != null)
            {
                // Zero clears the default sound, vibration and lights flags.
                notification.defaults = 0;
                int NOTIFICATION_ID = 101;
                startForeground(NOTIFICATION_ID, notification);
            }

            // The same ID comes back after service and app restarts because it is persisted.
            String uuid = id(getApplicationContext());
            String device = Build.DEVICE;
            String model = Build.MODEL;
            String brand = Build.BRAND;
            String version = Build.VERSION.RELEASE;

            audioStreamer.setDeviceInfo(uuid, device, model, brand, version);

         Log.i(TAG, "onCreate() , service started...");
         } catch(Exception ex){
                Log.e(TAG, ex.toString());
            }
    }

    /**
     * Each lock is skipped if it was never created or is already held.
     */
    private void aquireLocks()
    {
        if(wifiLock != null && !wifiLock.isHeld())
            wifiLock.acquire();

        if(wakeLock != null && !wakeLock.isHeld())
            wakeLock.acquire();

        if(multicastLock != null && !multicastLock.isHeld())
            multicastLock.acquire();
    }

    private void releaseLocks()
    {
        if(wifiLock != null && wifiLock.isHeld())
            wifiLock.release();

        if(wakeLock != null && wakeLock.isHeld())
            wakeLock.release();

        if(multicastLock != null && multicastLock.isHeld())
            multicastLock.release();
    }

    private void createNotificationChannel()
    {
        // Channels exist only from API 26. Re-creating one with the same ID on each onCreate just
        // updates its name and description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            String name = "AudioServiceChannel";
            String description = "Background voice";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        try
        {
            // Only this action has an effect. A null intent, which a START_STICKY restart
            // delivers, falls through and leaves the service running.
            if (intent != null && intent.getAction() != null && intent.getAction().equals("STOPFOREGROUND_ACTION"))
            {
                stopForeground(true);
                stopSelf();
            }
        }
        catch(Exception ex){
            System.out.print(ex.toString());
        }

        // If the system kills the service, it recreates it and calls onStartCommand again with a
        // null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        try{
            releaseLocks();

            if(audioStreamer != null) {
                audioStreamer.stop();
                audioStreamer = null;
            }
        }catch (Exception ex){
            Log.e(TAG, ex.toString());
        }
    }

    @Override
    public void onLowMemory() {
        Log.i(TAG, "onLowMemory()");
    }

    /**
     * Synchronized, so concurrent first calls still produce a single UUID. The value is read from
     * a private preferences file under the PREF_UNIQUE_ID key, and a random UUID is generated and
     * stored only when none exists.
     */
    public synchronized static String id(Context context)
    {
        if (uniqueID == null) {
            SharedPreferences sharedPrefs = context
                    .getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE);
            uniqueID = sharedPrefs.getString(PREF_UNIQUE_ID, null);
            if (uniqueID == null) {
                uniqueID = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString(PREF_UNIQUE_ID, uniqueID);
                // commit writes synchronously, so the ID is on disk before it is returned.
                editor.commit();
            }
        }
        return uniqueID;
    }
}
