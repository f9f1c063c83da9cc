// Stand-in for the VPN client library's ConfigParser (not served by Maven Central): reads a client
// profile text and keeps what VpnProfile holds: the first `remote HOST [PORT]` and the first two
// `dhcp-option DNS IP` lines. Comment lines (# or ;) are skipped.
package de.blinkt.openvpn.core

import de.blinkt.openvpn.VpnProfile
import java.io.Reader

class ConfigParser {
    private val options = mutableListOf<List<String>>()

    fun parseConfig(reader: Reader) {
        reader.buffered().lineSequence().map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") && !it.startsWith(";") }
            .forEach { options.add(it.split(Regex("\\s+"))) }
    }

    fun convertProfile(): VpnProfile {
        val profile = VpnProfile()
        options.firstOrNull { it[0] == "remote" && it.size > 1 }?.let { remote ->
            profile.mRemoteHost = remote[1]
            remote.getOrNull(2)?.toIntOrNull()?.let { profile.mRemotePort = it }
        }
        val dns = options.filter { it.size > 2 && it[0] == "dhcp-option" && it[1] == "DNS" }.map { it[2] }
        profile.mDNS1 = dns.getOrNull(0)
        profile.mDNS2 = dns.getOrNull(1)
        return profile
    }
}
