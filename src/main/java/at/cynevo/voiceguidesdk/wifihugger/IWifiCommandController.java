/*
 * Receives Wi-Fi scan results, either one at a time or as a list, and connection changes as a
 * WifiState.
 */
package at.cynevo.voiceguidesdk.wifihugger;

import android.net.wifi.ScanResult;

import java.util.ArrayList;

public interface IWifiCommandController
{
    void scanResultArrived(ScanResult scanResult);
    void scanResultArrived(ArrayList<ScanResult> scanResults);
    void connectionChanged(WifiState wifiState);
}
