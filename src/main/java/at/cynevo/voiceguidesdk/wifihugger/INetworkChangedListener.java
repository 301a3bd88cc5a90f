/*
 * Callbacks NetworkWatcher uses to pass on Wi-Fi network state changes and Wi-Fi scan results.
 */
package at.cynevo.voiceguidesdk.wifihugger;

import android.content.Context;
import android.content.Intent;

public interface INetworkChangedListener
{
    void onNetworkChanged(Context context, Intent intent);
    void onWifiScanResultsAvailable(Context context, Intent intent);
}
