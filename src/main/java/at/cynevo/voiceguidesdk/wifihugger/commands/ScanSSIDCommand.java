/*
 * Scan request for one SSID, tagged COMMADND_SCAN_SSID.
 */
package at.cynevo.voiceguidesdk.wifihugger.commands;

public class ScanSSIDCommand extends Command
{
    public ScanSSIDCommand(String ssid)
    {
        super(CommandTypes.COMMADND_SCAN_SSID);
        this.ssid = ssid;
    }

    /**
     * Public and mutable after construction.
     */
    public String ssid;
}
