/*
 * Drives a VPN client's single screen: it activates the device with a remote API, polls until the
 * device's servers are ready, imports each server's OpenVPN profile, and starts or stops
 * connections. The activity builds its whole view tree in code, and `buildUi` assigns the lateinit
 * views that every other method touches. HTTP results come back on the main-looper `handler`, so
 * `activateDevice` leads to `refreshStatus`, which leads to `fetchProfiles`, all on the UI thread.
 * Connection progress arrives through `updateState`. In auto mode, `updateState` calls
 * `scheduleFailover` to step through `servers` after a drop. Tokens, the device id and DNS-filter
 * switches live in encrypted preferences shared by these steps.
 */
package de.blinkt.openvpn.activities

import android.app.AlertDialog
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView

import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import de.blinkt.openvpn.LaunchVPN
import de.blinkt.openvpn.R
import de.blinkt.openvpn.VpnProfile
import de.blinkt.openvpn.core.ConfigParser
import de.blinkt.openvpn.core.ConnectionStatus
import de.blinkt.openvpn.core.ProfileManager
import de.blinkt.openvpn.core.VpnStatus

import java.io.IOException
import java.io.StringReader
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONObject

/**
 * Listens to VPN status while started and keeps the shared connection state in its fields. Those
 * fields are read both by the button handlers and by the status callback.
 */
class MainActivity : BaseActivity(), VpnStatus.StateListener {

    /**
     * One ready server as reported by the profiles endpoint, paired with the UUID of the local
     * profile imported from its config.
     */
    data class ServerProfile(
        val id: String,
        val name: String,
        val city: String,
        val load: Double,
        val selectionScore: Double,
        val latencyMs: Int?,
        val profileUuid: String
    ) {
        /**
         * Formats a known latency as, for example, "42 ms". When the server sent a JSON null, it
         * returns a fixed unavailable label instead.
         */
        fun latencyLabel(): String = latencyMs?.let { "$it ms" }
            ?: "latensi tdk tersedia"
    }

    private lateinit var status: TextView
    lateinit var selectedLocation: TextView
    private lateinit var protectionSummary: TextView
    private lateinit var activate: Button
    private lateinit var connect: Button
    private lateinit var progress: ProgressBar
    private lateinit var serverPicker: Spinner
    /**
     * Base for the device endpoints; request paths append /activate, /status and /profiles.
     */
    private val apiBase = "https://panel.provider.example/api/v2/app/devices"
    /**
     * Main-looper handler used to deliver HTTP results, status polls and delayed failovers on the
     * UI thread; `onDestroy` clears it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The call timeout bounds the whole request, from connecting through reading the body, to 30
     * seconds.
     */
    private val http = OkHttpClient.Builder().callTimeout(30, TimeUnit.SECONDS).build()
    /**
     * Rebuilt on each profile fetch. Spinner position p maps to servers[p - 1], and position 0
     * means automatic.
     */
    private val servers = mutableListOf<ServerProfile>()
    /**
     * Index into `servers` of the server last launched; failover advances it and `updateState`
     * reads it for the connected label.
     */
    private var currentServerIndex = 0
    /**
     * True when the current session picked its server automatically; only then does a drop trigger
     * failover.
     */
    private var autoMode = false
    /**
     * Set when the user disconnects, so the NOTCONNECTED state that follows is not treated as a
     * failure.
     */
    private var manualDisconnect = false
    /**
     * Guards against queuing a second delayed failover while one is already waiting.
     */
    private var failoverPending = false
    /**
     * Number of failovers performed in this session, compared with servers.size - 1 to stop after
     * each server was tried.
     */
    private var failoverCount = 0
    /**
     * Mirrors whether the tunnel is up or in progress, and decides whether the main button
     * connects or disconnects.
     */
    private var vpnActive = false
    /**
     * Marks a connection the user started and has not ended; a drop only counts as a failure while
     * this is true.
     */
    private var connectionSessionStarted = false

    /**
     * Created on first use, which is the first `protectionSwitch` call during `buildUi`. Keys and
     * values are encrypted under an AES-256-GCM master key.
     */
    private val securePrefs by lazy {
        val key = MasterKey.Builder(this)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            this,
            "vpn_rakyat_device",
            key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    /**
     * Views and their listeners must be wired before anything else, because `buildUi` is what
     * assigns the lateinit fields. A stored token skips activation and goes straight to the
     * readiness check.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        window.statusBarColor = Color.rgb(2, 12, 28)
        window.navigationBarColor = Color.rgb(2, 12, 28)

        setContentView(buildUi())
        activate.setOnClickListener { activateDevice() }
        connect.setOnClickListener { if (vpnActive) disconnectVpn() else connectSelected() }

        if (token() == null) showNotActivated() else {
            activate.visibility = View.GONE
            refreshStatus()
        }
    }

    override fun onDestroy() {
        // Drops pending status polls, queued failovers and HTTP results not yet delivered, so none
        // of them runs against a destroyed activity.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        // Registered only while visible and paired with removal in `onStop`; state changes while
        // stopped are not seen by this screen.
        VpnStatus.addStateListener(this)
    }

    override fun onStop() {
        VpnStatus.removeStateListener(this)
        super.onStop()
    }

    /**
     * Assigns `status`, `progress`, `connect`, `activate`, `selectedLocation`, `serverPicker` and
     * `protectionSummary`. It must run before any method that touches them.
     */
    private fun buildUi(): ScrollView {
        val root = ScrollView(this).apply {
            background = verticalGradient(Color.rgb(2, 12, 28), Color.rgb(5, 29, 52))
            isFillViewport = true
        }
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(20), dp(24), dp(20), dp(36))
        }
        root.addView(column, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        column.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(ImageView(this@MainActivity).apply {
                setImageResource(R.drawable.vpn_rakyat_mark)
                scaleType = ImageView.ScaleType.CENTER_CROP
            }, LinearLayout.LayoutParams(dp(58), dp(58)))
            addView(LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.VERTICAL
                addView(TextView(this@MainActivity).apply {
                    text = "VPN RAKYAT"
                    textSize = 18f
                    typeface = Typeface.DEFAULT_BOLD
                    letterSpacing = 0.08f
                    setTextColor(Color.WHITE)
                })
                addView(TextView(this@MainActivity).apply {
                    text = "PRIVATE NETWORK"
                    textSize = 10f
                    typeface = Typeface.DEFAULT_BOLD
                    letterSpacing = 0.12f
                    setTextColor(Color.rgb(73, 162, 255))
                }, marginParams(0, 2, 0, 0))
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(dp(10), 0, 0, 0) })
        }, matchWrap())

        column.addView(TextView(this).apply {
            text = "Koneksi aman. Kontrol ada di tangan Anda."
            textSize = 15f
            setTextColor(Color.rgb(161, 191, 214))
            gravity = Gravity.CENTER
        }, marginParams(0, 20, 0, 10))

        status = TextView(this).apply {
            text = "BELUM TERHUBUNG"
            textSize = 13f
            typeface = Typeface.DEFAULT_BOLD
            letterSpacing = 0.08f
            setTextColor(Color.rgb(151, 202, 255))
            gravity = Gravity.CENTER
            background = roundedStroke(Color.rgb(9, 43, 73), Color.rgb(34, 104, 158), 16)
            setPadding(dp(18), dp(9), dp(18), dp(9))
        }
        column.addView(status, marginParams(0, 4, 0, 12))

        // Hidden until `setBusy` shows it for a request.
        progress = ProgressBar(this).apply { visibility = View.GONE }
        column.addView(progress, marginParams(0, 0, 0, 8))

        // Hidden until `fetchProfiles` has imported at least one server, so the button cannot be
        // pressed with an empty list.
        connect = Button(this).apply {
            text = "HUBUNGKAN"
            textSize = 15f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(Color.WHITE)
            letterSpacing = 0.04f
            background = powerButton()
            visibility = View.GONE
            elevation = dp(8).toFloat()
        }
        column.addView(connect, LinearLayout.LayoutParams(dp(164), dp(164)).apply { setMargins(0, dp(8), 0, dp(24)) })

        activate = roundedButton("Aktivasi perangkat")
        column.addView(activate, fullButtonParams())

        val locationCard = card().apply {
            isClickable = true
            addView(TextView(this@MainActivity).apply {
                text = "SERVER VPN"
                textSize = 11f
                typeface = Typeface.DEFAULT_BOLD
                letterSpacing = 0.1f
                setTextColor(Color.rgb(73, 162, 255))
            }, matchWrap())
            addView(TextView(this@MainActivity).apply {
                text = "Server otomatis"
                textSize = 18f
                typeface = Typeface.DEFAULT_BOLD
                setTextColor(Color.WHITE)
            }.also { selectedLocation = it }, marginParams(0, 5, 0, 0))
            addView(TextView(this@MainActivity).apply {
                text = "Pilih server VPN  ›"
                textSize = 14f
                setTextColor(Color.rgb(101, 190, 255))
            }, marginParams(0, 5, 0, 0))
            // The spinner is never shown; it only stores the selection that the dialogs set and
            // `connectSelected` reads.
            addView(Spinner(this@MainActivity).apply {
                visibility = View.GONE
            }.also { serverPicker = it }, marginParams(0, 8, 0, 0))
        }
        // The card opens the country dialog, which leads to the per-server dialog; both write the
        // choice back into `serverPicker`.
        locationCard.setOnClickListener { showLocationPicker() }
        column.addView(locationCard, marginParams(0, 0, 0, 16))

        val protectionCard = card().apply {
            addView(TextView(this@MainActivity).apply {
                text = "PERLINDUNGAN DNS"
                textSize = 11f
                typeface = Typeface.DEFAULT_BOLD
                letterSpacing = 0.1f
                setTextColor(Color.rgb(73, 162, 255))
            }, matchWrap())
            addView(TextView(this@MainActivity).apply {
                textSize = 16f
                typeface = Typeface.DEFAULT_BOLD
                setTextColor(Color.WHITE)
            }.also { protectionSummary = it }, marginParams(0, 5, 0, 8))
            // These preference keys are the same ones read by `updateProtectionSummary` and
            // `applyDnsProtection`.
            addView(protectionSwitch("Blokir situs berbahaya", "filter_malicious"), matchWrap())
            addView(protectionSwitch("Blokir iklan", "filter_ads"), matchWrap())
            addView(protectionSwitch("Blokir pelacak", "filter_trackers"), matchWrap())
            addView(protectionSwitch("Blokir konten dewasa", "filter_adult"), matchWrap())
        }
        column.addView(protectionCard, marginParams(0, 0, 0, 16))
        // Fills the summary from stored switch values once the summary view exists.
        updateProtectionSummary()

        return root
    }

    private fun activateDevice() {
        setBusy("Mengaktifkan perangkat…")
        // The device id is generated once and persisted, so activating again sends the same id.
        val deviceId = securePrefs.getString("device_id", null)
            ?: UUID.randomUUID().toString().also { securePrefs.edit { putString("device_id", it) } }
        val body = JSONObject().apply {
            put("device_id", deviceId)
            put("device_name", "Android ${Build.MODEL}")
            put("platform", "android")
        }
        // Only 202 counts as success. Any other code shows the server's message or a fallback that
        // includes the code.
        request("$apiBase/activate", "POST", body, null) { code, raw ->
            if (code == 202) {
                val data = JSONObject(raw).getJSONObject("data")
                securePrefs.edit {
                    putString("access_token", data.getString("access_token"))
                    putString("server_device_id", data.getString("device_id"))
                }
                activate.visibility = View.GONE
                refreshStatus()
            } else showError(message(raw, "Aktivasi gagal ($code)"))
        }
    }

    /**
     * Polls the readiness endpoint and moves on to fetching profiles only once nothing is pending.
     */
    private fun refreshStatus() {
        setBusy("Menyiapkan profil semua server…")
        request("$apiBase/status", "GET", null, token()) { code, raw ->
            if (code != 200) {
                // A rejected or expired token can only be replaced by activating again.
                if (code == 401) activate.visibility = View.VISIBLE
                return@request showError(message(raw, "Gagal membaca status ($code)"))
            }
            val data = JSONObject(raw).getJSONObject("data")
            val pending = data.getInt("pending")
            val active = data.getInt("active")
            status.text = "Server siap: $active / ${data.getInt("total")}"
            // While any server is pending, the check repeats every 3 seconds until pending reaches
            // zero or the activity is destroyed.
            if (pending > 0) handler.postDelayed({ refreshStatus() }, 3000) else fetchProfiles()
        }
    }

    /**
     * Imports every returned server as a local OpenVPN profile, then rebuilds the hidden spinner
     * and reveals the connect button.
     */
    private fun fetchProfiles() {
        request("$apiBase/profiles", "GET", null, token()) { code, raw ->
            if (code != 200) return@request showError(message(raw, "Gagal mengambil profil ($code)"))
            val data = JSONObject(raw).getJSONObject("data")
            val entries = data.getJSONArray("servers")
            // The list is rebuilt from scratch on each fetch so spinner labels and indices stay
            // aligned with it; the chosen server is found again by its id.
            val chosenId = servers.getOrNull(serverPicker.selectedItemPosition - 1)?.id
            servers.clear()
            for (i in 0 until entries.length()) {
                val server = entries.getJSONObject(i)
                // Each fetch re-imports the config, so the DNS choices current at that moment are
                // applied to the profile.
                val profile = importProfile(
                    server.getString("openvpn_profile"),
                    server.getString("code")
                )
                servers.add(
                    ServerProfile(
                        id = server.getString("server_id"),
                        name = server.getString("name"),
                        city = server.optString("city"),
                        load = server.getDouble("load_percent"),
                        selectionScore = server.optDouble("selection_score", server.getDouble("load_percent")),
                        latencyMs = if (server.isNull("latency_ms")) null else server.getInt("latency_ms"),
                        profileUuid = profile.uuidString
                    )
                )
            }
            // An empty list leaves the connect button hidden, so nothing can launch without a
            // server.
            if (servers.isEmpty()) return@request showError("Belum ada server yang siap.")
            // The automatic entry takes position 0, which shifts every server label one place
            // down.
            val labels = mutableListOf("Otomatis — server terbaik")
            servers.forEach {
                labels.add("${it.name} · ${it.city} · ${it.load.toInt()}% · ${it.latencyLabel()}")
            }
            serverPicker.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, labels)
            // If server "b" was chosen at position 2 and now sits at index 0, the selection
            // becomes 1. If it was missing or auto had been chosen, indexOfFirst gives -1 and the
            // selection becomes 0, which is automatic.
            serverPicker.setSelection(servers.indexOfFirst { it.id == chosenId } + 1)
            serverPicker.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // This label stands in for the picked server until a dialog overwrites it.
                    selectedLocation.text = if (position == 0) "Lokasi otomatis · tercepat" else labels[position]
                }
                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
            progress.visibility = View.GONE
            serverPicker.visibility = View.GONE
            connect.visibility = View.VISIBLE
            connect.isEnabled = true
            status.text = "Siap terhubung"
        }
    }

    /**
     * Parses a config, names the profile after the server code, applies DNS filtering, and stores
     * the profile with the profile manager.
     */
    private fun importProfile(config: String, code: String): VpnProfile {
        val parser = ConfigParser()
        parser.parseConfig(StringReader(config))
        val profile = parser.convertProfile()
        profile.mName = "VPN Rakyat — $code"
        applyDnsProtection(profile)
        val manager = ProfileManager.getInstance(this)
        // Earlier profiles with the same name are removed first, so repeated fetches replace each
        // server's profile instead of piling up copies.
        manager.profiles
            .filter { it.mName == profile.mName }
            .forEach { manager.removeProfile(this, it) }
        manager.addProfile(profile)
        // Saves the profile itself and then the list that references it.
        ProfileManager.saveProfile(this, profile)
        manager.saveProfileList(this)
        return profile
    }

    /**
     * Starts a fresh session; the counters reset here so a new attempt gets a full round of
     * failovers.
     */
    private fun connectSelected() {
        if (servers.isEmpty()) return
        val manualSelection = serverPicker.selectedItemPosition
        // Position 0 is automatic, and a spinner without a selection reports -1, so both count as
        // auto.
        autoMode = manualSelection <= 0
        manualDisconnect = false
        connectionSessionStarted = true
        failoverCount = 0
        currentServerIndex = if (autoMode) {
            // With selection scores [40.0, 12.5, 70.0], index 1 is chosen; on ties minBy keeps the
            // first lowest.
            servers.indices.minBy { servers[it].selectionScore }
        } else {
            manualSelection - 1
        }
        launchServer(currentServerIndex)
    }

    private fun showLocationPicker() {
        if (servers.isEmpty()) return
        // A linked map keeps insertion order, so the dialog rows line up with `groups.keys` and
        // `groups.values`.
        val groups = linkedMapOf<String, MutableList<Int>>()
        servers.forEachIndexed { index, server ->
            val country = when {
                // Only a name containing "SINGAPORE", in any case, goes to that group; every other
                // server is grouped under Indonesia.
                server.name.uppercase(Locale.ROOT).contains("SINGAPORE") -> "Singapore"
                else -> "Indonesia"
            }
            groups.getOrPut(country) { mutableListOf() }.add(index)
        }
        val countries = mutableListOf("⚡ Otomatis · server tercepat")
        groups.forEach { (country, serverIndexes) ->
            countries.add("$country · ${serverIndexes.size} server tersedia")
        }
        AlertDialog.Builder(this)
            .setTitle("Pilih lokasi VPN")
            .setItems(countries.toTypedArray()) { _, position ->
                if (position == 0) {
                    serverPicker.setSelection(0)
                    selectedLocation.text = "Lokasi otomatis · tercepat"
                } else {
                    // Dialog row 0 is the automatic entry, so row n maps to group n - 1.
                    val country = groups.keys.elementAt(position - 1)
                    showServerPicker(country, groups.values.elementAt(position - 1))
                }
            }
            .setNegativeButton("Batal", null)
            .show()
    }

    /**
     * Lists one country's servers; `indexes` are positions in `servers`, so each choice maps back
     * through them.
     */
    private fun showServerPicker(country: String, indexes: List<Int>) {
        val labels = indexes.map { index ->
            val server = servers[index]
            // A blank city is replaced by the country name in the label.
            val place = server.city.ifBlank { country }
            "${server.name} · $place · beban ${server.load.toInt()}% · ${server.latencyLabel()}"
        }
        AlertDialog.Builder(this)
            .setTitle(country)
            .setItems(labels.toTypedArray()) { _, position ->
                val serverIndex = indexes[position]
                // Adds one to convert a `servers` index to a spinner position, because position 0
                // is automatic.
                serverPicker.setSelection(serverIndex + 1)
                selectedLocation.text = labels[position]
            }
            .setNegativeButton("Kembali", null)
            .show()
    }

    /**
     * Hands the imported profile's UUID to `LaunchVPN` through intent extras. The outcome reaches
     * this screen later through `updateState`.
     */
    private fun launchServer(index: Int) {
        val server = servers[index]
        status.text = "Menghubungkan ke ${server.name}…"
        startActivity(Intent(this, LaunchVPN::class.java)
            .setAction(Intent.ACTION_MAIN)
            .putExtra("de.blinkt.openvpn.shortcutProfileUUID", server.profileUuid)
            .putExtra("de.blinkt.openvpn.showNoLogWindow", true)
        )
    }

    private fun disconnectVpn() {
        // These flags are set before the disconnect starts, so the NOTCONNECTED state that follows
        // neither schedules nor runs a failover.
        manualDisconnect = true
        connectionSessionStarted = false
        failoverPending = false
        startActivity(Intent(this, DisconnectVPN::class.java))
    }

    // Auto mode only: after a failed connection move on to the next server, giving up once every server was tried.
    private fun scheduleFailover() {
        // It returns early in manual mode, after a user disconnect, while a failover is already
        // queued, or with fewer than two servers.
        if (!autoMode || manualDisconnect || failoverPending || servers.size < 2) return
        // With 3 servers and a start at index 1, failovers go to index 2, then to index 0. The
        // count is then 2, which reaches servers.size - 1, so the session ends with every server
        // tried once.
        if (failoverCount >= servers.size - 1) {
            connectionSessionStarted = false
            status.text = "Semua server gagal dihubungi"
            return
        }
        failoverPending = true
        status.text = "Mencoba server cadangan…"
        handler.postDelayed({
            failoverPending = false
            // Conditions are checked again after the delay, since the user may have disconnected
            // or a connection may have come up meanwhile.
            if (manualDisconnect || VpnStatus.isVPNActive()) return@postDelayed
            failoverCount++
            currentServerIndex = (currentServerIndex + 1) % servers.size
            launchServer(currentServerIndex)
        }, 3000)
    }

    /**
     * Maps status levels to the button label, the status text and failover handling.
     */
    override fun updateState(state: String?, logmessage: String?, localizedResId: Int, level: ConnectionStatus?, intent: Intent?) {
        // Switches to the UI thread before touching views and the shared state fields.
        runOnUiThread {
            when (level) {
                ConnectionStatus.LEVEL_CONNECTED -> {
                    // A queued failover flag is cleared on success, and the delayed run also
                    // returns early because the VPN is active.
                    failoverPending = false
                    vpnActive = true
                    // The lookup is guarded because `servers` may have been rebuilt and no longer
                    // reach the launched index.
                    val name = servers.getOrNull(currentServerIndex)?.name
                    status.text = "Terhubung · ${name ?: ""}"
                    connect.text = "PUTUSKAN"
                    connect.isEnabled = true
                    serverPicker.isEnabled = false
                }
                // In-progress levels count as active, so pressing the button disconnects, which
                // lets the user cancel.
                ConnectionStatus.LEVEL_START,
                ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
                ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED,
                ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT,
                ConnectionStatus.LEVEL_VPNPAUSED -> {
                    vpnActive = true
                    status.text = VpnStatus.getLastCleanLogMessage(this, true)
                    connect.text = "BATALKAN"
                    connect.isEnabled = true
                    serverPicker.isEnabled = false
                }
                // A picker choice made before this point takes effect on the next connect.
                ConnectionStatus.LEVEL_NOTCONNECTED,
                ConnectionStatus.LEVEL_AUTH_FAILED,
                ConnectionStatus.LEVEL_NONETWORK -> {
                    vpnActive = false
                    connect.text = "HUBUNGKAN"
                    connect.isEnabled = servers.isNotEmpty()
                    serverPicker.isEnabled = true
                    // A drop during a user-started, not user-ended session counts as a failure;
                    // otherwise the last log line is just shown.
                    if (connectionSessionStarted && !manualDisconnect) {
                        scheduleFailover()
                    } else if (servers.isNotEmpty()) {
                        status.text = VpnStatus.getLastCleanLogMessage(this, true)
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * Required by the listener interface; this screen follows connections only through
     * `updateState`.
     */
    override fun setConnectedVPN(uuid: String?) {}

    /**
     * Sends an asynchronous request and calls `done` on the main thread with the status code and
     * body for any HTTP response, including error codes.
     */
    private fun request(url: String, method: String, json: JSONObject?, token: String?, done: (Int, String) -> Unit) {
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .apply {
                if (token != null) header("Authorization", "Bearer $token")
                // Any method other than POST sends a GET, and a POST with no body object sends
                // "{}".
                if (method == "POST") post((json ?: JSONObject()).toString().toRequestBody(JSON))
            }.build()
        http.newCall(request).enqueue(object : Callback {
            // Network failures never reach `done`; `showError` ends the busy state in their place.
            override fun onFailure(call: Call, e: IOException) {
                handler.post {
                    showError("Jaringan bermasalah: ${e.localizedMessage}")
                }
            }
            override fun onResponse(call: Call, response: Response) {
                // The body is read on the HTTP thread, so the UI thread never blocks on it.
                val body = response.body.string()
                handler.post { done(response.code, body) }
            }
        })
    }

    private fun token(): String? = securePrefs.getString("access_token", null)
    private fun showNotActivated() {
        progress.visibility = View.GONE
        activate.visibility = View.VISIBLE
        status.text = "PERANGKAT BELUM DIAKTIFKAN"
    }
    private fun setBusy(text: String) {
        status.text = text
        progress.visibility = View.VISIBLE
        activate.isEnabled = false
        connect.isEnabled = false
    }
    private fun showError(text: String) {
        status.text = text
        progress.visibility = View.GONE
        activate.isEnabled = true
        connect.isEnabled = true
    }
    /**
     * Uses the server's "message" field when the body is JSON. A non-JSON body gives the fallback.
     */
    private fun message(raw: String, fallback: String): String =
        try { JSONObject(raw).optString("message", fallback) } catch (_: Exception) { fallback }

    /**
     * Builds a filter switch backed by the given preference key.
     */
    private fun protectionSwitch(label: String, key: String): Switch {
        return Switch(this).apply {
            text = label
            textSize = 15f
            setTextColor(Color.rgb(224, 239, 255))
            isChecked = securePrefs.getBoolean(key, false)
            thumbTintList = ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                intArrayOf(Color.rgb(71, 164, 255), Color.rgb(129, 153, 174))
            )
            trackTintList = ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                intArrayOf(Color.rgb(29, 100, 169), Color.rgb(48, 73, 96))
            )
            // A change is persisted first, then the summary updates. With a token present, a
            // refresh re-imports every profile, so the new DNS choice is written into each one.
            setOnCheckedChangeListener { _, value ->
                securePrefs.edit { putBoolean(key, value) }
                updateProtectionSummary()
                if (token() != null) refreshStatus()
            }
        }
    }

    /**
     * Counts how many of the four filter keys are on; for example, ads plus trackers gives "2
     * filter aktif".
     */
    private fun updateProtectionSummary() {
        val active = listOf(
            "filter_malicious" to "malicious sites",
            "filter_ads" to "ads",
            "filter_trackers" to "trackers",
            "filter_adult" to "adult sites"
        ).filter { securePrefs.getBoolean(it.first, false) }.map { it.second }
        protectionSummary.text = if (active.isEmpty()) "Tidak ada filter aktif" else "${active.size} filter aktif"
    }

    // Adult filtering wins over ad/tracker blocking, which wins over malware-only blocking.
    private fun applyDnsProtection(profile: VpnProfile) {
        val adult = securePrefs.getBoolean("filter_adult", false)
        val adsOrTrackers = securePrefs.getBoolean("filter_ads", false)
            || securePrefs.getBoolean("filter_trackers", false)
        val malicious = securePrefs.getBoolean("filter_malicious", false)
        // Only one pair is written, chosen in the priority above. With no filter on, the DNS
        // fields keep whatever the parsed config set.
        when {
            adult -> {
                profile.mDNS1 = "94.140.14.15"
                profile.mDNS2 = "94.140.15.16"
            }
            adsOrTrackers -> {
                profile.mDNS1 = "94.140.14.14"
                profile.mDNS2 = "94.140.15.15"
            }
            malicious -> {
                profile.mDNS1 = "9.9.9.9"
                profile.mDNS2 = "149.112.112.112"
            }
        }
    }
    /**
     * Shared rounded panel used for the server and DNS cards.
     */
    private fun card() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(18), dp(17), dp(18), dp(17))
        background = roundedStroke(Color.rgb(11, 42, 70), Color.rgb(25, 76, 115), 22)
    }
    private fun roundedButton(label: String) = Button(this).apply {
        text = label
        textSize = 16f
        typeface = Typeface.DEFAULT_BOLD
        setTextColor(Color.WHITE)
        letterSpacing = 0.04f
        background = rounded(Color.rgb(15, 104, 204), 18)
    }
    /**
     * The radius is in dp and converted to pixels.
     */
    private fun rounded(color: Int, radius: Int) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(radius).toFloat()
    }
    /**
     * A filled shape with a 1dp border; the radius is in dp.
     */
    private fun roundedStroke(color: Int, stroke: Int, radius: Int) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(radius).toFloat()
        setStroke(dp(1), stroke)
    }
    private fun verticalGradient(top: Int, bottom: Int) =
        GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(top, bottom))
    /**
     * Oval gradient with a 2dp ring, used as the round connect button's background.
     */
    private fun powerButton() = GradientDrawable(
        GradientDrawable.Orientation.TL_BR,
        intArrayOf(Color.rgb(20, 133, 246), Color.rgb(7, 59, 164))
    ).apply {
        shape = GradientDrawable.OVAL
        setStroke(dp(2), Color.rgb(83, 178, 255))
    }
    /**
     * Converts dp to pixels and truncates; for example, 20dp at density 2.75 gives 55px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    private fun matchWrap() = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    private fun marginParams(l: Int, t: Int, r: Int, b: Int) = matchWrap().apply { setMargins(dp(l), dp(t), dp(r), dp(b)) }
    /**
     * A full-width button 58dp tall with 10dp above and below.
     */
    private fun fullButtonParams() = marginParams(0, 10, 0, 10).apply { height = dp(58) }

    companion object {
        /**
         * Media type sent with every POST body from `request`.
         */
        val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
