/*
 * Sets the connection mode under COMMAND_SET_CONNECTOR_MODE, with an optional flag that also asks
 * for a disconnect.
 */
package at.cynevo.voiceguidesdk.wifihugger.commands;

public class SetConnectorCommand extends Command
{
    /**
     * Der Verbindungsmodus
     */
    public boolean connect;

    /**
     * Wenn gesetzt wird getrennt, sonst nicht
     */
    public boolean disconnect;

    public SetConnectorCommand(boolean connect)
    {
        super(CommandTypes.COMMAND_SET_CONNECTOR_MODE);
        this.connect = connect;
        // With only the mode given, no disconnect is requested.
        this.disconnect = false;
    }

    /**
     * Use this form when the mode change must also disconnect.
     */
    public SetConnectorCommand(boolean connect, boolean disconnect)
    {
        super(CommandTypes.COMMAND_SET_CONNECTOR_MODE);
        this.connect = connect;
        this.disconnect = disconnect;
    }
}
