// Stand-in for the VPN client library's VpnProfile (not served by Maven Central): one profile's name,
// remote and DNS, with its own UUID, kept as JSON by ProfileManager.
package de.blinkt.openvpn

import org.json.JSONObject
import java.util.UUID

class VpnProfile(val uuidString: String = UUID.randomUUID().toString()) {
    var mName: String? = null
    var mRemoteHost: String? = null
    var mRemotePort = 1194
    var mDNS1: String? = null
    var mDNS2: String? = null

    fun toJson(): String = JSONObject().put("uuid", uuidString).put("name", mName).put("host", mRemoteHost)
        .put("port", mRemotePort).put("dns1", mDNS1).put("dns2", mDNS2).toString()

    companion object {
        fun fromJson(text: String): VpnProfile {
            val json = JSONObject(text)
            return VpnProfile(json.getString("uuid")).apply {
                mName = json.optString("name", null)
                mRemoteHost = json.optString("host", null)
                mRemotePort = json.getInt("port")
                mDNS1 = json.optString("dns1", null)
                mDNS2 = json.optString("dns2", null)
            }
        }
    }
}
