/*
 * Base message whose CommandTypes tag is fixed by each subclass constructor.
 */
package at.cynevo.voiceguidesdk.wifihugger.commands;

public class Command {
    public CommandTypes type;

    public Command(CommandTypes type) {
        this.type = type;
    }
}
