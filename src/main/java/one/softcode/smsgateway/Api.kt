/*
 * The web portal's client: JSON over HTTP POST. Pairing is unsigned; every other call goes to
 * {baseUrl}/api/device/{type}, signed with the connection's secret (X-Device, X-Time, X-Sign).
 * Every reply carries server_time, from which the clock offset is kept up to date.
 */
package one.softcode.smsgateway

import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** Klijent jedne veze; vezu čita iz [Store] pri svakom pozivu. */
class Api(private val store: Store, private val connId: String) {

    class Msg(val id: Long, val to: String, val body: String, val sim: Int, val dr: Boolean)

    class Poll(
        val messages: List<Msg>, val paused: Boolean?, val stop: Boolean,
        val keywords: List<String>?, val serverEnabled: Boolean?, val nextInSec: Int?
    )

    class Paired(
        val baseUrl: String, val deviceId: Long, val secret: String, val name: String,
        val serverTime: Long, val pollInterval: Int, val sendDelayMs: Long, val fcm: JSONObject?
    )

    private fun call(type: String, body: JSONObject): JSONObject {
        val c = store.get(connId) ?: throw ApiException("gone", "Veza je obrisana")
        return signedRaw(c.baseUrl, c.deviceId, c.secret, c.clockOffsetMs, type, body) { off ->
            store.update(connId) { it.clockOffsetMs = off }
        }
    }

    fun registerPush(token: String) { call("push", JSONObject().put("token", token)) }

    fun poll(want: Int): Poll {
        val o = call("poll", JSONObject().put("want", want))
        val arr = o.optJSONArray("messages") ?: JSONArray()
        val msgs = (0 until arr.length()).map {
            val m = arr.getJSONObject(it)
            Msg(m.getLong("id"), m.getString("to"), m.getString("body"), m.optInt("sim", 0), m.optBoolean("dr", false))
        }
        val kw = o.optJSONArray("keywords")
        return Poll(
            msgs,
            if (o.has("paused")) o.getBoolean("paused") else null,
            o.optBoolean("stop", false),
            kw?.let { k -> (0 until k.length()).map { k.getString(it) } },
            if (o.has("enabled")) o.getBoolean("enabled") else null,
            if (o.has("next_in")) o.getInt("next_in") else null
        )
    }

    fun result(id: Long, status: String, error: String, dr: Boolean = false) {
        call("result", JSONObject().put("id", id).put("status", status).put("error", error).put("dr", dr))
    }

    /** Vraća akciju koju je server izvršio za SMS komandu. */
    fun inbound(uid: String, from: String, body: String, ts: Long): String =
        call("inbound", JSONObject().put("uid", uid).put("from", from).put("body", body).put("ts", ts))
            .optString("action")

    fun offline() { call("offline", JSONObject()) }

    fun appLogin(user: String, pass: String): Boolean =
        call("login", JSONObject().put("user", user).put("pass", pass)).optBoolean("ok", false)

    companion object {
        /** Upari telefon kodom sa stranice Uređaji. URL bez sheme dobija https://. */
        fun pair(url: String, code: String, phoneId: String): Paired {
            var base = url.trim().trimEnd('/')
            if (!base.contains("://")) base = "https://$base"
            val o = post("$base/api/device/pair",
                JSONObject().put("code", code.trim()).put("phone_id", phoneId).toString(), emptyMap()) { }
            return Paired(
                o.optString("base_url", base).ifEmpty { base }, o.getLong("device_id"), o.getString("secret"),
                o.optString("name", base), o.optLong("server_time", 0), o.optInt("poll_interval", 15),
                o.optLong("send_delay_ms", 3000), o.optJSONObject("fcm")
            )
        }

        /** Potpisan poziv; [onOffset] dobija pomak sata (ms) koji slijedi iz server_time. */
        fun signedRaw(
            baseUrl: String, deviceId: Long, secret: String, clockOffsetMs: Long,
            type: String, body: JSONObject, onOffset: (Long) -> Unit
        ): JSONObject {
            val text = body.toString()
            val time = ((System.currentTimeMillis() + clockOffsetMs) / 1000).toString()
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(secret.toByteArray(), "HmacSHA256"))
            val sign = mac.doFinal("$time\n$type\n$text".toByteArray()).joinToString("") { "%02x".format(it) }
            return post("$baseUrl/api/device/$type", text,
                mapOf("X-Device" to deviceId.toString(), "X-Time" to time, "X-Sign" to sign), onOffset)
        }

        /** Svaki odgovor, i odgovor s greškom, nosi server_time; iz njega slijedi pomak sata. */
        private fun post(url: String, body: String, headers: Map<String, String>, onOffset: (Long) -> Unit): JSONObject {
            val conn = URL(url).openConnection() as HttpURLConnection
            try {
                conn.requestMethod = "POST"
                conn.connectTimeout = 15_000
                conn.readTimeout = 30_000
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
                conn.outputStream.use { it.write(body.toByteArray()) }
                val status = conn.responseCode
                val text = (if (status in 200..299) conn.inputStream else conn.errorStream)
                    ?.bufferedReader()?.use { it.readText() } ?: ""
                val o = try { JSONObject(text) } catch (_: Exception) { JSONObject() }
                val serverTime = o.optLong("server_time", 0)
                if (serverTime > 0) onOffset(serverTime * 1000 - System.currentTimeMillis())
                if (status !in 200..299) throw ApiException(
                    o.optString("error").ifEmpty { "http_$status" },
                    o.optString("message").ifEmpty { "Greška servera (HTTP $status)" }, status
                )
                return o
            } finally {
                conn.disconnect()
            }
        }
    }
}
