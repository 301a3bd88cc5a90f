/*
 * Robolectric tests of the Wi-Fi layer under the SDK. They cover WifiState's SSID and priority
 * lookups and its JSON form, WifiConnector's add, update, enable and remove of network configs,
 * WifiScanner's filtering of network broadcasts, and WifiControllerThread's connector mode. The
 * connector and scanner write their results as commands into the shared queue, which the tests
 * read back. The controller test runs the real thread and polls the shadow Wi-Fi manager for its
 * effects, with time limits.
 */
package at.cynevo.voiceguidesdk.wifihugger

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import at.cynevo.voiceguidesdk.wifihugger.commands.Command
import at.cynevo.voiceguidesdk.wifihugger.commands.CommandTypes
import at.cynevo.voiceguidesdk.wifihugger.commands.ConnectCommand
import at.cynevo.voiceguidesdk.wifihugger.commands.SetConnectorCommand
import at.cynevo.voiceguidesdk.wifihugger.commands.WifiChangedCommand
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import de.meldarix.smartbox.observer.Host
import java.util.concurrent.ConcurrentLinkedQueue

/** The Wi-Fi rules that joining a group's box (jobs 3, 4, 9) rests on. */
@RunWith(RobolectricTestRunner::class)
class WifiConnectorTest {
    private val app = RuntimeEnvironment.getApplication()
    private val wifiManager = app.getSystemService(WifiManager::class.java)
    /**
     * The connector and the scanner write their commands here; each test reads them in order.
     */
    private val queue = ConcurrentLinkedQueue<Command>()
    /**
     * Grants every permission and ignores requests, so permission checks never stop a scan or a
     * connect.
     */
    private val host = object : IPermissionHost {
        override fun registerObserver(observer: IPermissionResultListener) {}
        override fun removeObserver(observer: IPermissionResultListener) {}
        override fun requestPermissions(requestCode: Int, permissions: Array<String>) {}
        override fun hasPermission(permission: String) = true
    }

    /**
     * Configured SSIDs carry the quotes, as Android stores them, so lookups must match against the
     * quoted form.
     */
    private fun config(ssid: String, priority: Int) = WifiConfiguration().apply { SSID = "\"$ssid\""; this.priority = priority }

    private fun connectTo(ssid: String) {
        Host.setWifi(ssid, NetworkInfo.State.CONNECTED)
    }

    @Test
    fun configuredNetworksAreMatchedQuotedAndTheLastMatchWins() {
        // Each list index becomes the network id, so "Box" has ids 0 and 2.
        val networks = listOf(config("Box", -3), config("Cafe", -1), config("Box", -2)).mapIndexed { i, c -> c.apply { networkId = i } }
        // Both entries match "Box"; the later one, id 2, wins.
        assertEquals(2, WifiState.getNetworkIdForSSID("Box", networks))
        // The quoted name gets quoted again and matches nothing, giving -1.
        assertEquals(-1, WifiState.getNetworkIdForSSID("\"Box\"", networks))
        // A null list gives -1 instead of failing.
        assertEquals(-1, WifiState.getNetworkIdForSSID("Box", null))
        // The priorities are -3, -1 and -2, yet the result is 0, so the maximum never goes below
        // 0.
        assertEquals(0, WifiState.getMaxWifiPriority(networks))
        // A missing SSID is written as a bare null, and the UNKNOWN state counts as not connected.
        assertEquals("{\"ssid\": null , \"state\": \"UNKNOWN\", \"isConnected\": false }", WifiState().ToJson())
        val state = WifiState().apply { ssid = "Tom's"; state = NetworkInfo.State.CONNECTED }
        // The apostrophe is escaped with a backslash, and CONNECTED gives isConnected true.
        assertEquals("{\"ssid\": \"Tom\\'s\" , \"state\": \"CONNECTED\", \"isConnected\": true }", state.ToJson())
    }

    @Test
    fun connectAddsOrUpdatesTheNetworkAboveAllOthersAndThrottlesRepeats() {
        // An unstarted Thread is enough here, because connect and disconnect run on the caller's
        // thread.
        val connector = WifiConnector(app, queue, Thread())
        connector.connect("Box", "")
        // An empty password adds no network and queues nothing.
        assertTrue(queue.isEmpty() && wifiManager.configuredNetworks.isEmpty())

        wifiManager.addNetwork(config("Cafe", 7))
        connector.connect("Box", "secret")
        val box = wifiManager.configuredNetworks.single { it.SSID == "\"Box\"" }
        // The highest existing priority is 7 (Cafe), so Box gets 7 + 1 = 8 and ranks above every
        // other network.
        assertEquals(8, box.priority)
        assertEquals("\"secret\"", box.preSharedKey)
        // The network that was enabled is the newly added Box.
        assertEquals(box.networkId, shadowOf(wifiManager).lastEnabledNetwork.first)
        assertEquals(CommandTypes.COMMAND_CONNECT_SUCCEED, queue.poll()?.type)

        connector.connect("Box", "secret")
        // A repeated connect with the same credentials is throttled and queues nothing.
        assertTrue(queue.isEmpty())
        connector.connect("Box", "other")
        // A new key updates the existing Box entry under the same id instead of adding a second
        // one.
        assertEquals(listOf(box.networkId), wifiManager.configuredNetworks.filter { it.SSID == "\"Box\"" }.map { it.networkId })
        assertEquals("\"other\"", wifiManager.configuredNetworks.single { it.SSID == "\"Box\"" }.preSharedKey)

        // Once joined, a connect only reports success and the state.
        queue.clear()
        connectTo("Box")
        connector.connect("Box", "other")
        // Already on Box, the connector queues the success first and then the current Wi-Fi state.
        assertEquals(listOf(CommandTypes.COMMAND_CONNECT_SUCCEED, CommandTypes.COMMAND_WIFI_CHANGED), queue.map { it.type })
        assertEquals("Box", (queue.last() as WifiChangedCommand).state.ssid)

        connector.disconnect()
        // disconnect removes the target's config from the configured networks.
        assertTrue(wifiManager.configuredNetworks.none { it.SSID == "\"Box\"" })
    }

    @Test
    fun scannerReportsOnlyWifiNetworkChanges() {
        val scanner = WifiScanner(app, host, queue, Thread())
        connectTo("Box")
        for (type in listOf(ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI)) {
            val info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED)
            // The first broadcast is from a mobile network and the second from Wi-Fi.
            scanner.onNetworkChanged(app, Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info))
        }
        // Only the Wi-Fi broadcast led to a command, so the mobile one was filtered out.
        val state = (queue.single() as WifiChangedCommand).state
        assertEquals("Box" to NetworkInfo.State.CONNECTED, state.ssid to state.state)
        // The scanner signs up with the watcher singleton, so it is removed here to keep it from
        // hearing later tests.
        NetworkWatcher.instance().removeObserver(scanner)
    }

    @Test
    fun controllerInConnectorModeLeavesAnotherNetworkAndRejoinsItsTarget() {
        val heard = mutableListOf<WifiState>()
        val controller = WifiControllerThread(app, host, object : IWifiCommandController {
            override fun scanResultArrived(scanResult: android.net.wifi.ScanResult?) {}
            override fun scanResultArrived(scanResults: java.util.ArrayList<android.net.wifi.ScanResult>?) {}
            // The controller thread calls this, so access to the list is synchronized with the
            // test thread.
            override fun connectionChanged(wifiState: WifiState) { synchronized(heard) { heard += wifiState } }
        })
        connectTo("Cafe")
        controller.queue.offer(SetConnectorCommand(true))
        // A key without an SSID is no target, and the thread goes on to the next command.
        controller.queue.offer(ConnectCommand(null, "secret"))
        // The target may be given quoted, as Android reports SSIDs.
        controller.queue.offer(ConnectCommand("\"Box\"", "secret"))
        // Tells the controller that the phone is on Cafe, which is not its target.
        controller.queue.offer(WifiChangedCommand(WifiState().apply { ssid = "Cafe"; state = NetworkInfo.State.CONNECTED }))
        controller.start()
        try {
            // The reconnect runs on the controller thread, so the test polls every 50 ms for up to
            // 6 seconds until Box is configured.
            val end = System.currentTimeMillis() + 6000
            while (wifiManager.configuredNetworks.none { it.SSID == "\"Box\"" }) {
                assertTrue("no reconnect", System.currentTimeMillis() < end)
                Thread.sleep(50)
            }
            // The Cafe state was passed on to the listener before the controller turned to its
            // target.
            assertEquals(listOf("Cafe"), synchronized(heard) { heard.map { it.ssid } })

            // Once on its target, the controller stays there.
            connectTo("Box")
            controller.queue.offer(WifiChangedCommand(WifiState().apply { ssid = "Box"; state = NetworkInfo.State.CONNECTED }))
            // The interrupt makes the controller take up the Box report.
            controller.interrupt()
            Thread.sleep(3500)
            // After 3.5 seconds only the Box report has been added, so the controller did not try
            // to join again.
            assertEquals(listOf("Cafe", "Box"), synchronized(heard) { heard.map { it.ssid } })
        } finally {
            // Runs even when an assertion fails, so the thread does not outlive the test.
            controller.requestShutdown()
            controller.interrupt()
        }
    }
}
