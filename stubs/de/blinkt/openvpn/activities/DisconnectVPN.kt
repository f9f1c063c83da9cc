// Stand-in for the VPN client library's DisconnectVPN, which stops the VPN service (a device part that
// can't run here): it closes the connection that LaunchVPN opened and reports LEVEL_NOTCONNECTED.
package de.blinkt.openvpn.activities

import android.app.Activity
import android.os.Bundle
import de.blinkt.openvpn.LaunchVPN
import de.blinkt.openvpn.core.ConnectionStatus
import de.blinkt.openvpn.core.VpnStatus

class DisconnectVPN : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LaunchVPN.tunnel?.close()
        VpnStatus.updateStateString("NOPROCESS", "Disconnected", ConnectionStatus.LEVEL_NOTCONNECTED)
        finish()
    }
}
