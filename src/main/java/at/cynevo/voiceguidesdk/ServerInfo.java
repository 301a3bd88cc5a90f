/*
 * Plain holder for a server's ip and name strings, with no checks.
 */
package at.cynevo.voiceguidesdk;

public class ServerInfo {
    public String ip;
    public String name;
}
