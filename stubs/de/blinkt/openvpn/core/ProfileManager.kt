// Stand-in for the VPN client library's ProfileManager (not served by Maven Central): the imported
// profiles, stored as JSON in the app's preferences file "vpn_profiles", so that every instance reads
// back what an earlier one saved. getInstance reads the stored profiles anew on each call.
package de.blinkt.openvpn.core

import android.content.Context
import android.content.SharedPreferences
import de.blinkt.openvpn.VpnProfile

class ProfileManager private constructor(private val prefs: SharedPreferences) {
    private val byUuid = linkedMapOf<String, VpnProfile>()

    init {
        prefs.getStringSet(LIST, emptySet())!!.forEach { uuid ->
            prefs.getString(uuid, null)?.let { byUuid[uuid] = VpnProfile.fromJson(it) }
        }
    }

    val profiles: List<VpnProfile> get() = byUuid.values.toList()

    fun get(uuid: String?): VpnProfile? = byUuid[uuid]

    fun addProfile(profile: VpnProfile) {
        byUuid[profile.uuidString] = profile
    }

    fun removeProfile(context: Context, profile: VpnProfile) {
        byUuid.remove(profile.uuidString)
        prefs.edit().remove(profile.uuidString).apply()
        saveProfileList(context)
    }

    fun saveProfileList(context: Context) {
        prefs.edit().putStringSet(LIST, byUuid.keys.toSet()).apply()
    }

    companion object {
        private const val LIST = "profile_list"

        private fun prefs(context: Context) = context.getSharedPreferences("vpn_profiles", Context.MODE_PRIVATE)

        fun getInstance(context: Context) = ProfileManager(prefs(context))

        fun saveProfile(context: Context, profile: VpnProfile) {
            prefs(context).edit().putString(profile.uuidString, profile.toJson()).apply()
        }
    }
}
