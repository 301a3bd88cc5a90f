/*
 * Runs one worker thread that drains a shared queue of Command objects and acts on each one:
 * scanning for one SSID or a list of SSIDs, connecting to a target network in connector mode,
 * reacting to wifi state changes and retrying failed connects. The public methods, the WifiScanner
 * and the WifiConnector all offer commands to that queue, and most then interrupt this thread to
 * end its 30-second sleep. Scan requests park the wanted SSIDs in fields that the later
 * COMMAND_SCAN_RESULTS_READY reads and clears. The target SSID and key set by connect commands are
 * also read by Timer tasks running on their own threads.
 */
package at.cynevo.voiceguidesdk.wifihugger;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import at.cynevo.voiceguidesdk.wifihugger.commands.Command;
import at.cynevo.voiceguidesdk.wifihugger.commands.ConnectCommand;
import at.cynevo.voiceguidesdk.wifihugger.commands.ScanSSIDCommand;
import at.cynevo.voiceguidesdk.wifihugger.commands.ScanSSIDListCommand;
import at.cynevo.voiceguidesdk.wifihugger.commands.SetConnectorCommand;
import at.cynevo.voiceguidesdk.wifihugger.commands.WifiChangedCommand;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

public class WifiControllerThread extends Thread {
  /**
   * Shared with the scanner and connector built in the constructor; they offer commands here and
   * only this thread polls them, in FIFO order.
   */
  public ConcurrentLinkedQueue<Command> queue;

  /**
   * Only requestShutdown synchronizes on this; run reads shutdown without it and relies on the
   * field being volatile.
   */
  private Object lock = new Object();
  private WifiManager wifiManager;
  private ConnectivityManager connectivityManager;
  private WifiScanner scanner;
  private WifiConnector connector;
  private IWifiCommandController wifiStateChangeListener;
  private volatile boolean shutdown = false;

  /**
   * Holds the pending retry Timer for failed connects; it is cancelled and nulled on success and
   * before each new retry, so this field owns at most one pending retry.
   */
  private Timer delayedExecuter = null;

  /**
   * While false, COMMADND_CONNECT_SSID commands are ignored entirely.
   */
  private boolean connectorMode = false;
  private String targetSSID;
  private String targetSSIDKey;

  /**
   * Pending scan requests, null when none; a new request of the same kind overwrites the old one
   * before results arrive.
   */
  private String scanForSSID = null;
  private ArrayList<String> scanForSSIDList = null;

  public WifiControllerThread(Context context, IPermissionHost host, IWifiCommandController stateChangeListener) {
    queue = new ConcurrentLinkedQueue<>();
    // Both helpers get this thread so they can interrupt it after queueing a command.
    scanner = new WifiScanner(context, host, queue, this);
    connector = new WifiConnector(context, queue, this);
    wifiStateChangeListener = stateChangeListener;

    wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
    connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
  }

  public void run(){
    while(!shutdown) {
      while (!queue.isEmpty()) {
        // The null check covers the queue being emptied between isEmpty and poll, as
        // requestShutdown's clear can do.
        Command command = queue.poll();

        if(command == null) {
          continue;
        }

        switch (command.type) {
          case COMMADND_SCAN_SSID: {
            scanForSSID = ((ScanSSIDCommand) command).ssid;
            // The scanner may ignore this while a scan is running, or postpone it, so results can
            // arrive well after the request.
            scanner.scanForNetworks();
            break;
          }
          case COMMADND_SCAN_SSID_LIST: {
            scanForSSIDList = ((ScanSSIDListCommand) command).ssids;
            scanner.scanForNetworks();
            break;
          }
          case COMMADND_CONNECT_SSID: {
            if (connectorMode) {
              targetSSID = ((ConnectCommand) command).ssid;
              targetSSIDKey = ((ConnectCommand) command).password;

              // Without an SSID there is nothing to connect to. A key alone still sets targetSSID
              // to null.
              if(targetSSID == null) {
                break;
              }

              WifiInfo wifiInfo = wifiManager.getConnectionInfo();
              // An unknown or null SSID means the device is not associated, so the target is
              // connected directly.
              if((wifiInfo.getSSID() == null || wifiInfo.getSSID().toLowerCase().startsWith("<unknown ssid>")) && targetSSID != null) {
                // initial connect
                connector.connect(targetSSID, targetSSIDKey);
              }else {
                // WifiInfo reports the SSID in double quotes, so both sides are unquoted:
                // "\"Home\"" and "Home" both become Home.
                String currentConnectedSSID = wifiInfo.getSSID().replaceAll("\"", "");
                String targetConnectedSSID = targetSSID.replaceAll("\"", "");

                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                boolean wifiConnected = (networkInfo != null) &&
                    (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) &&
                    networkInfo.isConnectedOrConnecting();

                // Connected to another network: disconnect only, and continue skips the connect
                // for this command and moves to the next queued one.
                if(wifiConnected && !currentConnectedSSID.equals(targetConnectedSSID)) {
                  connector.disconnect();
                  continue;
                }
                connector.connect(targetSSID, targetSSIDKey);
              }
            }
            break;
          }
          case COMMAND_SCAN_RESULTS_READY: {
            // Takes the first result whose unquoted SSID equals the request; if none matches, the
            // listener receives null.
            if(scanForSSID != null) {
              List<ScanResult> scanResults = scanner.getScanResults();

              ScanResult result = null;
              for (Iterator<ScanResult> iter = scanResults.iterator(); iter.hasNext();) {
                ScanResult candidate = iter.next();
                String resultSSID = candidate.SSID.replaceAll("\"", "");

                if (resultSSID.equals(scanForSSID)) {
                  result = candidate;
                  break;
                }
              }

              wifiStateChangeListener.scanResultArrived(result);
              scanForSSID = null;
            }

            // Each result is added at most once, in scan-result order, even if the list names its
            // SSID twice. One results event can serve both the single and the list request.
            if(scanForSSIDList != null) {
              ArrayList<ScanResult> results = new ArrayList<>();
              List<ScanResult> scanResults = scanner.getScanResults();

              for (ScanResult result : scanResults) {
                String resultSSID = result.SSID.replaceAll("\"", "");

                for (String ssid : scanForSSIDList) {
                  if(resultSSID.equals(ssid)) {
                    results.add(result);
                    break;
                  }
                }
              }

              wifiStateChangeListener.scanResultArrived(results);
              scanForSSIDList = null;
            }

            break;
          }
          case COMMAND_WIFI_CHANGED: {
            WifiChangedCommand changeCommand = (WifiChangedCommand) command;
            if(changeCommand.state != null) {
              // With wifi off, the change only re-enables wifi; the listener is not told about
              // this state.
              if(!wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
              }else {
                if (wifiStateChangeListener != null) {
                  wifiStateChangeListener.connectionChanged(changeCommand.state);
                }

                // Queued commands are dropped before disconnecting, and the reconnect runs on a
                // Timer thread after 3000 ms. Unlike the retry below, this Timer is not stored in
                // delayedExecuter; it ends its thread after its one run. The reported SSID is
                // unquoted, so the target is compared unquoted too.
                if (connectorMode && targetSSID != null &&
                    !changeCommand.state.ssid.equals(targetSSID.replaceAll("\"", ""))) {
                  queue.clear();
                  wifiManager.disconnect();

                  Timer t = new Timer();
                  t.schedule(new TimerTask() {
                               @Override
                               public void run() {
                                 connector.connect(targetSSID, targetSSIDKey);
                                 // Cancelling the Timer from inside its own task ends its thread
                                 // after this single run.
                                 t.cancel();
                               }
                             },
                      3000);

                }
              }
            }
            break;
          }
          case COMMAND_CONNECT_FAILED: {
            // The old retry is cancelled first so repeated failures never leave two retry timers
            // pending.
            if(delayedExecuter != null) {
              delayedExecuter.cancel();
              delayedExecuter = null;
            }
            // Only targets with both SSID and key are retried; the task reads both fields when it
            // fires 3000 ms later, so it uses whatever target is current then.
            if (targetSSID != null && targetSSIDKey != null) {
              // retry
              if(delayedExecuter == null) {
                delayedExecuter = new Timer();
              }
              delayedExecuter.schedule(
                  new TimerTask() {
                    @Override
                    public void run() {
                      connector.connect(targetSSID, targetSSIDKey);
                    }
                  },
                  3000);
            }
            break;
          }
          case COMMAND_CONNECT_SUCCEED: {
            if(delayedExecuter != null) {
              delayedExecuter.cancel();
              delayedExecuter = null;
            }
            break;
          }
          case COMMAND_SET_CONNECTOR_MODE: {
            SetConnectorCommand cmd = (SetConnectorCommand) command;
            // Leaving connector mode clears the target, which stops further retries at the check
            // in COMMAND_CONNECT_FAILED; the disconnect flag acts independently of the mode.
            connectorMode = cmd.connect;

            if(connectorMode) {
              scanner.enableWifi(true);
            }else {
              targetSSID = null;
              targetSSIDKey = null;
            }

            if(cmd.disconnect) {
              connector.disconnect();
            }
            break;
          }
        }
      }

      try {
        // A command queued before the interrupt flag is cleared here is handled without sleeping.
        Thread.interrupted();
        if(queue.isEmpty()) {
          // Offers from the helpers are followed by interrupt, which cuts this 30-second sleep
          // short.
          Thread.sleep(30000);
        }
      } catch (InterruptedException e) {
        System.out.println("SlaveThread: wake up.");
      }
    }
  }

  /**
   * Built synchronously on the caller's thread, not through the queue. SSID and BSSID are
   * unquoted; networkId stays -1 when the SSID is null or not configured. Without an active
   * network the state is inferred from the supplicant: COMPLETED maps to CONNECTED, anything else
   * to DISCONNECTED.
   */
  public WifiState getWifiState() {
    WifiState state = new WifiState();
    WifiInfo wifiInfo = wifiManager.getConnectionInfo();

    if(wifiInfo.getBSSID() != null) {
      state.bssid = wifiInfo.getBSSID().replaceAll("\"", "");
    }

    if(wifiInfo.getSSID() != null) {
      state.ssid = wifiInfo.getSSID().replaceAll("\"", "");
    }

    if(wifiInfo.getSSID() != null) {
      state.networkId =
          WifiState.getNetworkIdForSSID(
              state.ssid, wifiManager.getConfiguredNetworks());
    }

    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
    if(networkInfo == null) {
      SupplicantState sst = wifiManager.getConnectionInfo().getSupplicantState();

      if(sst == SupplicantState.COMPLETED) {
        state.state = NetworkInfo.State.CONNECTED;
      }else {
        state.state = NetworkInfo.State.DISCONNECTED;
      }
    }else {
      state.state = networkInfo.getState();
    }

    return state;
  }

  public void scanForSSID(String ssid) {
    queue.offer(new ScanSSIDCommand(ssid));
    interrupt();
  }

  public void scanForSSIDList(ArrayList<String> ssids) {
    queue.offer(new ScanSSIDListCommand(ssids));
    interrupt();
  }

  /**
   * Calls the connector directly on the caller's thread, bypassing the queue and the connectorMode
   * check.
   */
  public void connectToSSID(String ssid, String key) {
    connector.connect(ssid, key);
  }

  public boolean is5GHzBandSupported() {
    return wifiManager.is5GHzBandSupported();
  }

  public boolean isMobileDataActive() {
    boolean mobileDataEnabled = false;
    try {
      // getMobileDataEnabled is not public API, so it is invoked by reflection; any failure leaves
      // the result false.
      Class cmClass = Class.forName(connectivityManager.getClass().getName());
      Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
      method.setAccessible(true);

      mobileDataEnabled = (Boolean)method.invoke(connectivityManager);
    } catch (Exception e) {
      System.out.println("SlaveThread: failed to retrieve isMobileDataActive.");
    }

    return mobileDataEnabled;
  }

  /**
   * No interrupt is sent, so a sleeping worker only exits once it wakes, which can take up to 30
   * seconds.
   */
  public void requestShutdown() {
    synchronized (lock) {
      queue.clear();
      shutdown = true;
    }
  }
}
