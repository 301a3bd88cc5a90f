/*
 * Reports a Wi-Fi state change, tagged COMMAND_WIFI_CHANGED, carrying the WifiState passed in.
 */
package at.cynevo.voiceguidesdk.wifihugger.commands;

import at.cynevo.voiceguidesdk.wifihugger.WifiState;

public class WifiChangedCommand extends Command
{
    public WifiState state;

    public WifiChangedCommand(WifiState state)
    {
        super(CommandTypes.COMMAND_WIFI_CHANGED);
        this.state = state;
    }
}
