/*
 * Mutable snapshot of a wifi connection (SSID, BSSID, configured network id, connectivity state)
 * with JSON and text formatting, plus static helpers over the list of configured networks.
 * Defaults are empty strings, networkId -1 and state UNKNOWN, and clone copies each field into a
 * new instance.
 */
package at.cynevo.voiceguidesdk.wifihugger;

import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;

import java.util.List;

public class WifiState implements Cloneable{
  public String ssid = "";
  public String bssid = "";
  public int networkId = -1;
  public NetworkInfo.State state = NetworkInfo.State.UNKNOWN;

  /**
   * ssid is written as null while state is UNKNOWN; backslashes and double quotes in it are
   * escaped. After the string is built, every single quote, including any in the SSID, is
   * backslash-escaped.
   */
  public String ToJson() {
    String json = "{\"ssid\": ";
    if(state == NetworkInfo.State.UNKNOWN) {
      json += "null";
    }else {
      json += "\"" + this.ssid.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    json += " , ";
    json += "\"state\": \"" + this.state.toString() + "\", ";
    // For ssid Home and state CONNECTED the result is {"ssid": "Home" , "state": "CONNECTED",
    // "isConnected": true }.
    json += "\"isConnected\": " + ((this.state == NetworkInfo.State.CONNECTED) ? "true" : "false") + " ";

    json += "}";
    json = json.replace("'", "\\'");
    return json;
  }

  @Override
  public String toString() {
    return "SSID: " + ssid + " | State: " + state.toString();
  }

  @Override
  public Object clone() {
    WifiState state = new WifiState();
    state.ssid = this.ssid;
    state.bssid = this.bssid;
    state.networkId = this.networkId;
    state.state = this.state;
    return  state;
  }

  /**
   * Configured networks store SSIDs in double quotes, so Home is compared as "\"Home\"". With no
   * break, the last match wins; -1 if none matches or the list is null.
   */
  public static int getNetworkIdForSSID(String ssid, List<WifiConfiguration> configuredNetworks) {
    int networkId = -1;
    if(configuredNetworks == null) return -1;

    String normalizedSSID = "\"".concat(ssid).concat("\"");
    for(WifiConfiguration configuration: configuredNetworks) {
      String wifiConfigSSID = configuration.SSID;
      if(wifiConfigSSID == null) {
        continue;
      }

      if(wifiConfigSSID.equals(normalizedSSID)) {
        networkId = configuration.networkId;
      }
    }
    return networkId;
  }

  /**
   * Returns 0 for a null or empty list, or when no priority is above 0.
   */
  public static int getMaxWifiPriority(List<WifiConfiguration> configuredNetworks) {
    if(configuredNetworks == null) return 0;
    int maxPrio = 0;

    for(WifiConfiguration config: configuredNetworks) {
      if(config.priority > maxPrio) {
        maxPrio = config.priority;
      }
    }

    return maxPrio;
  }
}
