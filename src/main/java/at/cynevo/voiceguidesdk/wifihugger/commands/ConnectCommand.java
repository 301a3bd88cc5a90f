/*
 * Request to join a network, tagged COMMADND_CONNECT_SSID, carrying the SSID and password as
 * given.
 */
package at.cynevo.voiceguidesdk.wifihugger.commands;

public class ConnectCommand extends Command
{
    public String ssid;
    public String password;

    public ConnectCommand(String ssid, String password)
    {
        super(CommandTypes.COMMADND_CONNECT_SSID);
        this.ssid = ssid;
        this.password = password;
    }
}
