// Stand-in for the VPN client library's LaunchVPN, which starts the VPN service and its native client
// (device parts that can't run here). It finds the profile by the UUID extra, reports connecting and,
// off the main thread, opens a plain TCP connection to the profile's remote host and port: it reports
// LEVEL_CONNECTED when that opens and LEVEL_NOTCONNECTED with the error when it fails. DisconnectVPN
// closes that connection.
package de.blinkt.openvpn

import android.app.Activity
import android.os.Bundle
import de.blinkt.openvpn.core.ConnectionStatus
import de.blinkt.openvpn.core.ProfileManager
import de.blinkt.openvpn.core.VpnStatus
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.concurrent.thread

class LaunchVPN : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val profile = ProfileManager.getInstance(this).get(intent.getStringExtra(EXTRA_KEY))
        if (profile == null) {
            VpnStatus.updateStateString("NOPROCESS", "Profile not found", ConnectionStatus.LEVEL_NOTCONNECTED)
        } else {
            val host = profile.mRemoteHost
            val port = profile.mRemotePort
            VpnStatus.updateStateString("CONNECTING", "Connecting to $host:$port",
                ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET)
            val socket = Socket().also { tunnel = it }
            thread {
                try {
                    socket.connect(InetSocketAddress(host, port), 10_000)
                    VpnStatus.updateStateString("CONNECTED", "Connected to $host:$port", ConnectionStatus.LEVEL_CONNECTED)
                } catch (e: Exception) {
                    socket.close()
                    VpnStatus.updateStateString("NOPROCESS", "$host:$port: ${e.message}", ConnectionStatus.LEVEL_NOTCONNECTED)
                }
            }
        }
        finish()
    }

    companion object {
        const val EXTRA_KEY = "de.blinkt.openvpn.shortcutProfileUUID"

        /** The connection that stands for the tunnel, which DisconnectVPN closes. */
        @Volatile var tunnel: Socket? = null
    }
}
