/*
 * Scan request for several SSIDs, tagged COMMADND_SCAN_SSID_LIST.
 */
package at.cynevo.voiceguidesdk.wifihugger.commands;

import java.util.ArrayList;

public class ScanSSIDListCommand extends Command {
    public ScanSSIDListCommand(ArrayList<String> ssids) {
        super(CommandTypes.COMMADND_SCAN_SSID_LIST);
        // Keeps the caller's list itself, so later changes to it show here.
        this.ssids = ssids;
    }

    public ArrayList<String> ssids;
}
