// Stand-in for the VPN client library's VpnStatus (not served by Maven Central): the last state of the
// connection, and the listeners that are told of each new one on whatever thread reports it.
package de.blinkt.openvpn.core

import android.content.Context
import android.content.Intent
import java.util.concurrent.CopyOnWriteArrayList

object VpnStatus {
    interface StateListener {
        fun updateState(state: String?, logmessage: String?, localizedResId: Int, level: ConnectionStatus?, intent: Intent?)
        fun setConnectedVPN(uuid: String?)
    }

    private val listeners = CopyOnWriteArrayList<StateListener>()
    @Volatile private var lastState = "NOPROCESS"
    @Volatile private var lastMessage = ""
    @Volatile private var lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED

    fun addStateListener(listener: StateListener) {
        listeners.addIfAbsent(listener)
    }

    fun removeStateListener(listener: StateListener) {
        listeners.remove(listener)
    }

    fun isVPNActive() = lastLevel !in setOf(ConnectionStatus.LEVEL_NOTCONNECTED,
        ConnectionStatus.LEVEL_AUTH_FAILED, ConnectionStatus.LEVEL_NONETWORK)

    /** The last state's message, led by the state's name when withState is set. */
    @Suppress("UNUSED_PARAMETER")
    fun getLastCleanLogMessage(context: Context, withState: Boolean): String =
        if (withState) "$lastState: $lastMessage" else lastMessage

    fun updateStateString(state: String, message: String, level: ConnectionStatus) {
        lastState = state
        lastMessage = message
        lastLevel = level
        listeners.forEach { it.updateState(state, message, 0, level, null) }
    }
}
