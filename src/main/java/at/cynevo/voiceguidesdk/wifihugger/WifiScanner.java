/*
 * Starts wifi scans, caches their results and turns network-change broadcasts into
 * WifiChangedCommand entries for the controller thread. Every event it reports is offered to the
 * controller's shared queue, and that thread is interrupted so it wakes. Scans are throttled to
 * one per 40 seconds: an early request is rescheduled on a Handler for the remaining time.
 * Fine-location permission is checked before scanning and before reading results; when missing it
 * is requested and the work resumes in onRequestPermissionResult, chosen by request code. The
 * constructor registers with the permission host and the NetworkWatcher, and onDestroy removes
 * both.
 */
package at.cynevo.voiceguidesdk.wifihugger;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import at.cynevo.voiceguidesdk.AudioStreamer;
import at.cynevo.voiceguidesdk.wifihugger.commands.Command;
import at.cynevo.voiceguidesdk.wifihugger.commands.CommandTypes;
import at.cynevo.voiceguidesdk.wifihugger.commands.WifiChangedCommand;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class WifiScanner implements INetworkChangedListener, IPermissionResultListener {
  private WifiManager wifiManager;
  private IPermissionHost permissionHost;
  private ConcurrentLinkedQueue<Command> queue;
  private Thread controller;

  /**
   * Request codes tell onRequestPermissionResult which step to resume once permission is granted.
   */
  private final static int SCAN_RESULTS_CODE = 8700;
  private final static int SCAN_CODE = 8701;
  private final static int LOCATION_REQUEST_CODE = 8702;

  private final static int delayTimeInSeconds = 40;

  private boolean permissionFineLocationGranted = false;

  private WifiState lastWifiState = new WifiState();

  private List<ScanResult> scanResults;

  /**
   * lastScanned is in System.nanoTime units and -1 before the first scan; lastUpdated is
   * wall-clock milliseconds.
   */
  private long lastScanned = -1;
  private long lastUpdated = -1;
  /**
   * True from a successful startScan until its results are retrieved; while true, triggerScan does
   * nothing.
   */
  private boolean isScanning = false;

  /**
   * A Handler made without a Looper argument binds to the constructing thread's Looper, so delayed
   * scans run on that thread and the scanner must be built on a thread that has one.
   */
  private Handler delayedScanHandler = new Handler();
  private Runnable delayedTriggerScan = new Runnable() {
    @Override
    public void run() {
      triggerScan();
    }
  };

  public WifiScanner(Context context, IPermissionHost pHost, ConcurrentLinkedQueue<Command> commandsQueue, Thread thread) {
    wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    permissionHost = pHost;
    queue = commandsQueue;
    controller = thread;

    enableWifi(true);

    // register observer, so later scans hear their permission results, and check permission
    permissionHost.registerObserver(this);
    if(AudioStreamer.isLocationServicesEnabled()) {
      permissionHost.requestPermissions(LOCATION_REQUEST_CODE, new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
    }

    NetworkWatcher.instance().registerObserver(this);
  }

  public void onDestroy(Context context) {
    permissionHost.removeObserver(this);
    NetworkWatcher.instance().removeObserver(this);
  }

  public boolean isWifiEnabled() { return wifiManager.isWifiEnabled(); }

  public boolean enableWifi(boolean enable) {
    Log.d("WifiScanner", "enableWifi " + enable);

    // setWifiEnabled is only called on a real change; if wifi is already in the asked state this
    // returns true.
    if(wifiManager.isWifiEnabled() != enable) {
      return wifiManager.setWifiEnabled(enable);
    }
    return true;
  }

  public void scanForNetworks() {
    if(permissionHost.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
      triggerScan();
    }else {
      permissionHost.requestPermissions(SCAN_CODE, new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
    }
  }

  private void triggerScan() {
    synchronized (this) {
      if(isScanning) {
        return;
      }

      enableWifi(true);
      // Drops any pending delayed scan so at most one stays queued.
      delayedScanHandler.removeCallbacks(delayedTriggerScan);

      boolean doScanning = true;
      if(lastScanned != -1) {
        // Whole seconds, truncated: a scan 15.9 s ago gives diff 15 and a delay of (40 - 15) *
        // 1000 = 25000 ms.
        long diff = (System.nanoTime() - lastScanned) / 1000000000L;// convert nano to seconds

        if(diff < delayTimeInSeconds) {
          diff =  (delayTimeInSeconds - diff)*1000;// remaining delay in milliseconds
          delayedScanHandler.postDelayed(delayedTriggerScan, diff);
          doScanning = false;
          Log.d("WifiScanner", "Scan delayed!");
        }else {
          lastScanned = System.nanoTime();
          doScanning = true;
        }
      }else {
        lastScanned = System.nanoTime();
        doScanning = true;
      }

      if(doScanning) {
        if(!wifiManager.startScan()) {
          Log.d("WifiScanner", "Scan could not started");
          // A failed start leaves isScanning false, so the next request retries and no results
          // command is posted for it.
          isScanning = false;
        }else {
          Log.d("WifiScanner", "Scan started");
          isScanning = true;
        }
      }
    }
  }

  private void retrieveScanResults() {
    synchronized (this) {
      // Every results broadcast refreshes the cache, but COMMAND_SCAN_RESULTS_READY is only posted
      // for a scan this object started.
      scanResults = wifiManager.getScanResults();
      lastUpdated = new Date().getTime();

      if (isScanning) {
        isScanning = false;

        queue.offer(new Command(CommandTypes.COMMAND_SCAN_RESULTS_READY));
        controller.interrupt();
      }
    }
  }

  public List<ScanResult> getScanResults() {
    synchronized (this){
      // Copied under the lock so callers can iterate freely. scanResults is null until the first
      // retrieval, and copying null throws, so callers wait for COMMAND_SCAN_RESULTS_READY.
      return new ArrayList<>(scanResults);
    }
  }

  public long scanResultsUpdatedAt() {
    synchronized (this) {
      return lastUpdated;
    }
  }

  public WifiState getLastWifiState() {
    // Returns a copy so callers cannot change the cached state.
    return (WifiState)lastWifiState.clone();
  }

  // network changes (connecting) will be controlled by the WifiController
  @Override
  public void onNetworkChanged(Context context, Intent intent) {
    NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

    // Only wifi networks are handled; a null BSSID or SSID keeps the previous value in
    // lastWifiState.
    if(info.getType() == ConnectivityManager.TYPE_WIFI) {
      WifiInfo wInfo = wifiManager.getConnectionInfo();

      if(wInfo.getBSSID() != null) {
        lastWifiState.bssid = wInfo.getBSSID().replaceAll("\"", "");
      }

      if(wInfo.getSSID() != null) {
        lastWifiState.ssid = wInfo.getSSID().replaceAll("\"", "");
      }

      // look up the network id only up to API level 28
      if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && wInfo.getSSID() != null) {
        lastWifiState.networkId =
                WifiState.getNetworkIdForSSID(lastWifiState.ssid, wifiManager.getConfiguredNetworks());
      }

      lastWifiState.state = info.getState();

      // The queued command gets a snapshot, unaffected by later updates to lastWifiState.
      queue.offer(new WifiChangedCommand((WifiState)lastWifiState.clone()));
      controller.interrupt();
    }
  }

  @Override
  public void onWifiScanResultsAvailable(Context context, Intent intent) {
    if(permissionHost.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
      retrieveScanResults();
    }else {
      permissionHost.requestPermissions(SCAN_RESULTS_CODE, new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
    }
  }

  @Override
  public void onRequestPermissionResult(int requestCode, String[] permissionsArray, int[] grantResults) {
    // Any single denial aborts without resuming the scan or result retrieval; an empty results
    // array passes this check.
    for (int grantResult : grantResults) {
      if (grantResult == PackageManager.PERMISSION_DENIED) {
        Log.d("WifiScanner", "PERMISSION_DENIED");
        return;
      }
    }

    switch(requestCode) {
      case SCAN_CODE: {
        triggerScan();
        break;
      }
      case SCAN_RESULTS_CODE: {
        retrieveScanResults();
        break;
      }
      case LOCATION_REQUEST_CODE: {
        permissionFineLocationGranted = true;
        break;
      }
    }
  }
}
