package at.cynevo.voiceguidesdk.wifihugger.commands;

/**
 * Renaming or reordering constants changes the name() and ordinal() values seen by any code that
 * stores or compares them.
 */
public enum CommandTypes {
    /**
     * Erzeuge einen Wlan Scan für eine bestimmte SSID
     */
    COMMADND_SCAN_SSID,

    /**
     *Erzeuge einen Wlan Scan für eine Liste von SSIDs
     */
    COMMADND_SCAN_SSID_LIST,

    /**
     * Verbinde mit einer SSID
     */
    COMMADND_CONNECT_SSID,


    /**
     * Wlan Status hat sich verändert
     */
    COMMAND_WIFI_CHANGED,


    /**
     * Wlan Scan Ergebnisse liegen vor
     */
    COMMAND_SCAN_RESULTS_READY,


    /**
     * Melde Wifi Verbindungsfehler
     */
    COMMAND_CONNECT_FAILED,

    /**
     * Melde Wlan Verbindung erfolgreich
     */
    COMMAND_CONNECT_SUCCEED,

    /**
     * Setze den Verbindungsmodus
     */
    COMMAND_SET_CONNECTOR_MODE
}
