// Stand-in for the VPN panel's device API at https://panel.provider.example/api/v2/app/devices, a
// server that can't be had here. Tests start it in-process on 127.0.0.1:443 (the tests' hosts file
// maps the panel's name there), with the TLS key that the build makes and the tests trust. Every
// answer is worked out from the servers it is given and the devices that activated.
package panel

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Each device's profiles become ready [readyAfterMillis] after its first activation; at most
 * [maxDevices] devices may activate; while [maintenance] is set every call gets 503 with no body.
 */
class PanelStandIn(
    private val servers: List<Server>,
    private val readyAfterMillis: Long = 0,
    private val maxDevices: Int = Int.MAX_VALUE
) {
    data class Server(
        val code: String,
        val name: String,
        val city: String,
        val loadPercent: Double,
        val selectionScore: Double?,
        val latencyMs: Int?,
        val remoteHost: String,
        val remotePort: Int,
        val dns: List<String> = emptyList()
    )

    private class Device(val panelId: String, val token: String, val activatedAt: Long)

    /** Keyed by the device_id that the app sends. */
    private val devices = ConcurrentHashMap<String, Device>()
    @Volatile var maintenance = false

    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
        httpsConfigurator = HttpsConfigurator(sslContext())
        createContext("/api/v2/app/devices/") { exchange -> exchange.use { answer(it) } }
        start()
    }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val (code, body) = if (maintenance) 503 to null
        else when (exchange.requestMethod + " " + exchange.requestURI.path.substringAfter("/devices/")) {
            "POST activate" -> activate(JSONObject(exchange.requestBody.reader().readText()))
            "GET status" -> forDevice(exchange) { status(it) }
            "GET profiles" -> forDevice(exchange) { profiles(it) }
            else -> 404 to message("Tidak ditemukan")
        }
        val bytes = body?.toString()?.toByteArray() ?: ByteArray(0)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun activate(body: JSONObject): Pair<Int, JSONObject> {
        val deviceId = body.optString("device_id")
        if (deviceId.isEmpty()) return 422 to message("device_id wajib diisi")
        val known = devices[deviceId]
        if (known == null && devices.size >= maxDevices) return 403 to message("Batas perangkat tercapai")
        val device = Device(
            known?.panelId ?: "dev-${devices.size + 1}",
            UUID.randomUUID().toString(),
            known?.activatedAt ?: System.currentTimeMillis()
        )
        devices[deviceId] = device
        return 202 to data(JSONObject().put("access_token", device.token).put("device_id", device.panelId))
    }

    private fun forDevice(exchange: HttpExchange, answer: (Device) -> JSONObject): Pair<Int, JSONObject> {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val device = devices.values.firstOrNull { it.token == token } ?: return 401 to message("Token tidak dikenal")
        return 200 to data(answer(device))
    }

    private fun ready(device: Device) =
        if (System.currentTimeMillis() - device.activatedAt >= readyAfterMillis) servers else emptyList()

    private fun status(device: Device): JSONObject {
        val active = ready(device).size
        return JSONObject().put("pending", servers.size - active).put("active", active).put("total", servers.size)
    }

    private fun profiles(device: Device) = JSONObject().put("servers", JSONArray(ready(device).map { server ->
        JSONObject()
            .put("server_id", "srv-${servers.indexOf(server) + 1}")
            .put("code", server.code)
            .put("name", server.name)
            .put("city", server.city)
            .put("load_percent", server.loadPercent)
            .put("selection_score", server.selectionScore ?: JSONObject.NULL)
            .put("latency_ms", server.latencyMs ?: JSONObject.NULL)
            .put("openvpn_profile", profileText(server, device))
    }))

    private fun profileText(server: Server, device: Device) = buildString {
        append("# ${server.code} for device ${device.panelId}\nclient\ndev tun\nproto tcp\n")
        append("remote ${server.remoteHost} ${server.remotePort}\n")
        server.dns.forEach { append("dhcp-option DNS $it\n") }
    }

    private fun data(data: JSONObject) = JSONObject().put("data", data)

    private fun message(text: String) = JSONObject().put("message", text)

    private fun sslContext(): SSLContext {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val store = KeyStore.getInstance("PKCS12")
        File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { store.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
        return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
    }
}
