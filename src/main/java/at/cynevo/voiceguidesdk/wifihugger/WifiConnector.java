/*
 * Joins WPA-PSK Wi-Fi networks by SSID and passphrase through WifiManager, removes the current
 * network, and reports outcomes as Command objects on a shared ConcurrentLinkedQueue, interrupting
 * the controller thread after queuing to signal it. The Wi-Fi and multicast locks follow Wi-Fi
 * availability on API 21 to 28: a network callback acquires them when a Wi-Fi network appears, and
 * when it is lost it releases them and queues a DISCONNECTED WifiState. On other API levels the
 * locks are acquired once in the constructor. connect ignores repeated identical requests using
 * lastSSID, lastKey and lastTime, which failures and disconnect reset.
 */
package at.cynevo.voiceguidesdk.wifihugger;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import at.cynevo.voiceguidesdk.wifihugger.commands.Command;
import at.cynevo.voiceguidesdk.wifihugger.commands.CommandTypes;
import at.cynevo.voiceguidesdk.wifihugger.commands.WifiChangedCommand;

import java.util.concurrent.ConcurrentLinkedQueue;

public class WifiConnector
{
    private WifiManager wifiManager = null;
    private ConnectivityManager connectivityManager = null;

    /**
     * Commands are offered both from the caller's thread and from the network callback's thread,
     * so the queue must be thread-safe.
     */
    private ConcurrentLinkedQueue<Command> queue = null;
    private Thread controller = null;

    private String lastSSID;
    private String lastKey;
    private Boolean requestActive = false;
    private ConnectivityManager.NetworkCallback requestCallback = null;

    private WifiManager.MulticastLock multicastLock;
    private WifiManager.WifiLock wifiLock;
    private ConnectivityManager.NetworkCallback binderCallback;

    /**
     * -1 means no recent attempt. Otherwise it holds the System.nanoTime of the last connect
     * attempt that got past the checks.
     */
    private long lastTime = -1;
    /**
     * Compared with whole seconds, because the elapsed time is divided down with integer division.
     */
    private long delayTimeInSeconds = 2;

    public WifiConnector(Context context, ConcurrentLinkedQueue<Command> commandQueue, Thread controllerThread)
    {
        wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        queue = commandQueue;
        controller = controllerThread;

        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "vc-wl");
        multicastLock = wifiManager.createMulticastLock("vc-ml");

        // Only in this range do the locks depend on the callback. On other levels they are held
        // from construction, and nothing here releases them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P)
        {
            binderCallback = ProcessBinder(commandQueue, wifiManager, controller);
            // The request selects TRANSPORT_WIFI, so the callback fires only for Wi-Fi networks.
            connectivityManager.registerNetworkCallback(new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(), binderCallback);
        }
        else
        {
            acquireLock();
        }
    }

    /**
     * The queue, manager and controller thread are captured as fields, while connectivityManager
     * and the lock methods come from the enclosing WifiConnector.
     */
    private ConnectivityManager.NetworkCallback ProcessBinder(ConcurrentLinkedQueue<Command> commandQueue, WifiManager manager, Thread controllerThread)
    {
        return new ConnectivityManager.NetworkCallback()
        {
            ConcurrentLinkedQueue<Command> queue = commandQueue;
            WifiManager wifiManager = manager;
            Thread controller = controllerThread;

            @Override
            public void onAvailable(Network network)
            {
                connectivityManager.getNetworkInfo(network);
                acquireLock();
            }

            @Override
            public void onLost(Network network)
            {
                // The locks are released first, and the state is then built from whatever the
                // connection info still reports.
                releaseLock();

                WifiInfo info = wifiManager.getConnectionInfo();
                WifiState state = new WifiState();

                if(info.getBSSID() != null) {
                    // WifiInfo reports a UTF-8 SSID wrapped in double quotes, so stripping them
                    // turns "\"Guide\"" into "Guide" to match the plain names used elsewhere.
                    state.bssid = info.getBSSID().replaceAll("\"", "");
                }

                if(info.getSSID() != null) {
                    state.ssid = info.getSSID().replaceAll("\"", "");
                }

                if(info.getSSID() != null) {
                    state.networkId = WifiState.getNetworkIdForSSID(state.ssid, wifiManager.getConfiguredNetworks());
                }

                // The state is set to DISCONNECTED whatever the connection info says, because this
                // runs on loss.
                state.state = NetworkInfo.State.DISCONNECTED;
                queue.offer(new WifiChangedCommand(state));
                controller.interrupt();
            }
        };
    }

    /**
     * Failures are only logged at debug level, so a lock problem never reaches the network
     * callback or the constructor.
     */
    private void acquireLock()
    {
        try
        {
            if(wifiLock != null && !wifiLock.isHeld()) {
                wifiLock.acquire();
            }

            if(multicastLock != null && !multicastLock.isHeld()) {
                multicastLock.acquire();
            }
        }
        catch(Exception ex){
            Log.d("WifiConnector", "acquireLock - " + ex.toString());
        }
    }

    private void releaseLock()
    {
        try
        {
            // Released in the reverse of the order acquireLock takes them.
            if (multicastLock != null && multicastLock.isHeld()) {
                multicastLock.release();
            }

            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        catch(Exception ex){
            Log.d("WifiConnector", "releaseLock - " + ex.toString());
        }
    }

    public void connect(String ssid, String key)
    {
        // Nothing is queued or interrupted for a missing or empty SSID or key, so a network
        // without a key cannot be joined here.
        if(ssid == null ||
                ssid.length() == 0 ||
                key == null ||
                key.length() == 0)
            return;
        // A quoted SSID, as WifiInfo reports it, is joined under its plain name.
        ssid = ssid.replaceAll("\"", "");


        // If the SSID is already active, no configuration is touched and success is reported at
        // once. A full connection also queues its current WifiState, and the debounce fields are
        // left unchanged.
        if(isConnectedOrConnecting(ssid)) {
            queue.offer(new Command(CommandTypes.COMMAND_CONNECT_SUCCEED));
            if(isConnected(ssid)) {
                WifiState state = new WifiState();
                WifiInfo info = wifiManager.getConnectionInfo();
                if(info.getBSSID() != null) {
                    state.bssid = info.getBSSID().replaceAll("\"", "");
                }

                if(info.getSSID() != null) {
                    state.ssid = info.getSSID().replaceAll("\"", "");
                }

                if(info.getSSID() != null) {
                    state.networkId = WifiState.getNetworkIdForSSID(state.ssid, wifiManager.getConfiguredNetworks());
                }

                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if(networkInfo != null) {
                    state.state = networkInfo.getState();
                }
                queue.offer(new WifiChangedCommand(state));
            }

            controller.interrupt();
            Log.d("WifiConnector", "connect " + ssid + " obsolete - already connected or connecting");
            return;
        }

        // A repeat of the same SSID and key within the window is dropped without any command. For
        // example, a call 1.5 s later gives 1500000000/1000000000 = 1, which is under 2, so it is
        // skipped, while a call 2.3 s later gives 2 and goes ahead.
        if(lastTime != -1 && lastSSID != null && lastKey != null &&
                ssid.equals(lastSSID) &&
                key.equals(lastKey)) {
            long delayTime = (System.nanoTime() - lastTime)/1000000000;
            if(delayTime < delayTimeInSeconds) {
                Log.d("WifiConnector", "connect " + ssid + " skipped (within " + delayTimeInSeconds + " seconds multiple attempts)");
                return;
            }
        }

        // Recorded before the attempt. Both failure branches clear these values again, so a failed
        // join can be retried at once.
        lastTime = System.nanoTime();
        lastSSID = ssid;
        lastKey = key;

        Log.d("WifiConnector", "connect " + ssid);


        WifiConfiguration wifiConfig = new WifiConfiguration();
        // WifiConfiguration takes ASCII SSIDs and passphrases inside double quotes, so Guide
        // becomes "\"Guide\"".
        wifiConfig.SSID = "\"".concat(ssid).concat("\"");
        wifiConfig.preSharedKey = "\"".concat(key).concat("\"");
        wifiConfig.hiddenSSID = false;
        wifiConfig.status = WifiConfiguration.Status.ENABLED;
        // The priority is set one above the value getMaxWifiPriority returns for the configured
        // list.
        wifiConfig.priority = WifiState.getMaxWifiPriority(wifiManager.getConfiguredNetworks()) + 1;
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

        // An ID other than -1 means a configuration with this SSID already exists, and it is
        // updated in place rather than added again.
        wifiConfig.networkId = WifiState.getNetworkIdForSSID(ssid, wifiManager.getConfiguredNetworks());

        if (wifiConfig.networkId == -1)
        {
            int netId = wifiManager.addNetwork(wifiConfig);
            if(netId > -1) {
                wifiConfig.networkId = netId;
            }
        }
        else
        {
            // updateNetwork returns -1 on failure. In that case the looked-up ID is kept and the
            // attempt goes on with the old configuration.
            int netId = wifiManager.updateNetwork(wifiConfig);
            if(netId > -1) {
                wifiConfig.networkId = netId;
            }
        }

        wifiManager.saveConfiguration();

        // The ID stays -1 only when addNetwork failed.
        if(wifiConfig.networkId == -1)
        {
            lastSSID = null;
            lastKey = null;
            lastTime = -1;

            queue.offer(new Command(CommandTypes.COMMAND_CONNECT_FAILED));
            controller.interrupt();
            Log.d("WifiConnector", "connection failed " + ssid);
        }
        else {
            if(!wifiManager.isWifiEnabled()) {
                // The call is not waited on, so Wi-Fi may still be turning on when enableNetwork
                // runs.
                wifiManager.setWifiEnabled(true);
            }

            // Passing true asks the system to connect to this network and disable the others. A
            // true result means the request succeeded, so success is queued before the device has
            // necessarily associated.
            if(wifiManager.enableNetwork(wifiConfig.networkId, true))
            {
                queue.offer(new Command(CommandTypes.COMMAND_CONNECT_SUCCEED));
                controller.interrupt();
                Log.d("WifiConnector", "connection succeed " + ssid);
            }
            else
            {
                lastSSID = null;
                lastKey = null;
                lastTime = -1;

                queue.offer(new Command(CommandTypes.COMMAND_CONNECT_FAILED));
                controller.interrupt();
                Log.d("WifiConnector", "connection failed " + ssid);
            }
        }
    }

    /**
     * If getSSID returns null, replaceAll throws and everything ends in the catch with nothing
     * changed. Otherwise the debounce is cleared before the network is disconnected, disabled,
     * removed and saved.
     */
    public void disconnect()
    {
        try
        {
            WifiInfo info = wifiManager.getConnectionInfo();
            String ssid = info.getSSID();
            String cleanedSsid = ssid.replaceAll("\"", "");

            int networkId = WifiState.getNetworkIdForSSID(cleanedSsid, wifiManager.getConfiguredNetworks());
            lastSSID = null;
            lastKey = null;
            lastTime = -1;

            wifiManager.disconnect();
            if(wifiManager.disableNetwork(networkId))
            {
                // The process network binding is cleared only when disabling succeeded.
                resetSocketBindings();
                Log.d("WifiConnector", "disconnect succeed ");
            }

            // Removal is tried even when disabling failed.
            if(!wifiManager.removeNetwork(networkId)) {
                Log.d("WifiConnector", "removing network failed");
            }

            wifiManager.saveConfiguration();
        }
        catch(Exception ex){
            Log.d("WifiConnector", "disconnect failed ");
        }
    }

    /**
     * Both sides have their quotes stripped, so "\"Guide\"" matches "Guide". The active network
     * must be Wi-Fi and connected or connecting, and a null SSID on either side gives false.
     */
    public boolean isConnectedOrConnecting(String ssid)
    {
        WifiInfo info = wifiManager.getConnectionInfo();

        if (info.getSSID() != null && ssid != null)
        {
            String regSSID = info.getSSID().replaceAll("\"", "");
            String cleanedSsid = ssid.replaceAll("\"", "");
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI &&
                    networkInfo.isConnectedOrConnecting() && regSSID.equals(cleanedSsid))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Same check as isConnectedOrConnecting, but it requires a full connection, so a network that
     * is still connecting gives false.
     */
    public boolean isConnected(String ssid)
    {
        WifiInfo info = wifiManager.getConnectionInfo();

        if (info.getSSID() != null && ssid != null)
        {
            String regSSID = info.getSSID().replaceAll("\"", "");
            String cleanedSsid = ssid.replaceAll("\"", "");
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI &&
                    networkInfo.isConnected() && regSSID.equals(cleanedSsid))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Clears any process-wide network binding through the API for the running level. Below API 21
     * it does nothing.
     */
    private void resetSocketBindings()
    {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            connectivityManager.bindProcessToNetwork(null);
        }
        else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP &&
                android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
        {
            //noinspection deprecation
            ConnectivityManager.setProcessDefaultNetwork(null);
        }
    }
}
