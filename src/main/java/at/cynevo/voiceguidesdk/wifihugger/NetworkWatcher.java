/*
 * Process-wide broadcast receiver that passes Wi-Fi broadcasts on to registered listeners. Callers
 * get the single instance, call onStart with a context to register it, add listeners, and call
 * onDestroy with the same context to unregister it and drop every listener. Network state changes
 * go to onNetworkChanged. Every other action received, which can only be scan results on API 28
 * and below, goes to onWifiScanResultsAvailable.
 */
package at.cynevo.voiceguidesdk.wifihugger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.util.ArrayList;

public class NetworkWatcher extends BroadcastReceiver
{
    private ArrayList<INetworkChangedListener> listeners;
    /**
     * Created on the first instance() call and kept for the process lifetime. onDestroy clears its
     * listeners but keeps the instance.
     */
    private static NetworkWatcher INSTANCE = null;
    private static final IntentFilter NETWORK_STATE_CHANGED_FILTER = new IntentFilter();
    private static final IntentFilter SCAN_RESULTS_AVAILABLE_ACTION = new IntentFilter();

    static {
        NETWORK_STATE_CHANGED_FILTER.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        SCAN_RESULTS_AVAILABLE_ACTION.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
    }

    private NetworkWatcher()
    {
        listeners = new ArrayList<>();
    }

    public static NetworkWatcher instance()
    {
        if(INSTANCE == null) {
            INSTANCE = new NetworkWatcher();
        }
        return INSTANCE;
    }

    public void onStart(Context context)
    {
        context.registerReceiver(this, NETWORK_STATE_CHANGED_FILTER);

        // scan result broadcasts are only registered up to API 28
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            context.registerReceiver(this, SCAN_RESULTS_AVAILABLE_ACTION);
        }
    }

    public void onDestroy(Context context)
    {
        // One call removes both filter registrations made in onStart, and the context must be the
        // one used there.
        context.unregisterReceiver(this);
        listeners.clear();
    }

    public void registerObserver(INetworkChangedListener listener)
    {
        // Duplicates are ignored, so each listener is notified at most once per broadcast.
        if(!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeObserver(INetworkChangedListener listener)
    {
        if(listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Listeners are called in registration order on the thread that delivers the broadcast.
        if(intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
        {
            for (INetworkChangedListener listener : listeners) {
                listener.onNetworkChanged(context, intent);
            }
        }
        else
        {
            for(INetworkChangedListener listener : listeners) {
                listener.onWifiScanResultsAvailable(context, intent);
            }
        }
    }

}
