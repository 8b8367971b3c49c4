/*
 * Keeps the gateway's settings, paired connections, per-connection report queues, inboxes and
 * queued sync operations in one preferences file, reached through the singleton returned by
 * get(ctx). Every list-shaped value is stored as a JSON string that is read whole, changed in
 * memory and written back whole. The @Synchronized methods share the Store instance's monitor, so
 * one caller's read-modify-write sequence does not interleave with another's. Pending reports and
 * inbox entries use keys built from a connection's UUID ("pending_<id>", "inbox_<id>"), so
 * removing a connection must clear both. SyncOp records copy the connection's URL, device id,
 * secret and clock offset, so an unpair op still holds them after its connection has been deleted.
 */
package one.softcode.smsgateway

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import kotlin.math.max

/**
 * All persistent state, in an EncryptedSharedPreferences file (AES-256-GCM
 * master key). The admin-lock verifier, each paired connection's device
 * secret, the pending queue and the inbox all live here.
 */
class Store private constructor(ctx: Context) {

    /**
     * Opened once per Store; because the constructor is private and get() caches one instance,
     * every caller shares this handle.
     */
    private val sp: SharedPreferences = openStore(ctx)

    // ── global toggles ──────────────────────────────────────────────────────
    var serviceEnabled: Boolean
        get() = sp.getBoolean("service_enabled", false)
        set(v) = sp.edit().putBoolean("service_enabled", v).apply()
    var autoStart: Boolean
        get() = sp.getBoolean("auto_start", false)
        set(v) = sp.edit().putBoolean("auto_start", v).apply()
    var deliveryReports: Boolean
        get() = sp.getBoolean("delivery_reports", true)
        set(v) = sp.edit().putBoolean("delivery_reports", v).apply()
    var inboundEnabled: Boolean
        get() = sp.getBoolean("inbound_enabled", true)
        set(v) = sp.edit().putBoolean("inbound_enabled", v).apply()
    var lockEnabled: Boolean
        get() = sp.getBoolean("lock_enabled", true)
        set(v) = sp.edit().putBoolean("lock_enabled", v).apply()
    /**
     * Defaults to 5 when unset, and is stored exactly as given, without the clamping rateLimit
     * applies.
     */
    var lockTimeoutMin: Int
        get() = sp.getInt("lock_timeout_min", 5)
        set(v) = sp.edit().putInt("lock_timeout_min", v).apply()

    // ── admin lock ──────────────────────────────────────────────────────────
    var lockUser: String
        get() = sp.getString("lock_user", "") ?: ""
        set(v) = sp.edit().putString("lock_user", v).apply()
    var lockVerifier: String
        get() = sp.getString("lock_verifier", "") ?: ""
        set(v) = sp.edit().putString("lock_verifier", v).apply()
    var lockVerifiedAt: Long
        get() = sp.getLong("lock_verified_at", 0)
        set(v) = sp.edit().putLong("lock_verified_at", v).apply()
    var lockFails: Int
        get() = sp.getInt("lock_fails", 0)
        set(v) = sp.edit().putInt("lock_fails", v).apply()
    var lockBlockedUntil: Long
        get() = sp.getLong("lock_blocked_until", 0)
        set(v) = sp.edit().putLong("lock_blocked_until", v).apply()

    /**
     * The setter clamps before storing, e.g. 250000 is saved as 100000 and -3 as 0; the getter
     * returns 25 until a value is set.
     */
    var rateLimit: Int
        get() = sp.getInt("rate_limit", 25)
        set(v) = sp.edit().putInt("rate_limit", v.coerceIn(0, 100000)).apply()

    /**
     * Generates a random UUID the first time, or whenever the stored value is empty, and persists
     * it so later calls return the same id; synchronization keeps two first calls from producing
     * different ids.
     */
    @Synchronized
    fun getPhoneId(): String {
        var id = sp.getString("phone_id", null)
        if (id.isNullOrEmpty()) {
            id = UUID.randomUUID().toString()
            sp.edit().putString("phone_id", id).apply()
        }
        return id
    }

    var fcmConfig: String
        get() = sp.getString("fcm_config", "") ?: ""
        set(v) = sp.edit().putString("fcm_config", v).apply()

    // ── connections ──────────────────────────────────────────────────────────
    // Stored as a JSON array under "conns".
    @Synchronized
    private fun readAll(): MutableList<Conn> {
        val arr = JSONArray(sp.getString("conns", "[]") ?: "[]")
        val out = mutableListOf<Conn>()
        // Each element goes through Conn.fromJson, which throws if id, base_url, device_id or
        // secret is missing.
        for (i in 0 until arr.length()) out.add(Conn.fromJson(arr.getJSONObject(i)))
        return out
    }

    @Synchronized
    private fun writeAll(list: List<Conn>) {
        val arr = JSONArray()
        list.forEach { arr.put(it.toJson()) }
        // The whole array is replaced; apply() updates the in-memory preferences at once, so the
        // next readAll sees this list even before the disk write finishes.
        sp.edit().putString("conns", arr.toString()).apply()
    }

    /**
     * Returns newly parsed objects on every call, so changing them does not touch storage; changes
     * must go through update().
     */
    @Synchronized fun list(): List<Conn> = readAll()

    @Synchronized fun get(id: String): Conn? = readAll().find { it.id == id }

    @Synchronized
    fun update(id: String, block: (Conn) -> Unit): Conn? {
        val all = readAll()
        val c = all.find { it.id == id } ?: return null
        block(c)
        writeAll(all)
        return c
    }

    @Synchronized
    fun remove(id: String) {
        writeAll(readAll().filter { it.id != id })
        sp.edit().remove("pending_$id").remove("inbox_$id").apply()
    }

    /** Create or refresh a paired connection. */
    @Synchronized
    fun upsertPaired(
        baseUrl: String, deviceId: Long, secret: String,
        name: String, serverTimeSec: Long, pollIntervalSec: Int, sendDelayMs: Long
    ): Conn {
        val all = readAll()
        // Offset of server clock from local clock in ms, e.g. serverTimeSec 1000000 with local
        // time 999990000 ms gives 10000 (server 10 s ahead); a zero or negative server time gives
        // 0.
        val offset = if (serverTimeSec > 0) serverTimeSec * 1000 - System.currentTimeMillis() else 0L
        // Matches on base URL (ignoring case) plus device id, so re-pairing the same device keeps
        // its UUID, counters, mode, SIM slot and keywords.
        val c = all.find { it.baseUrl.equals(baseUrl, true) && it.deviceId == deviceId }
            ?: Conn(UUID.randomUUID().toString(), name, baseUrl, deviceId, secret)
                .also {
                    // Interval and delay are only taken for a new connection.
                    it.pollIntervalSec = pollIntervalSec.coerceIn(5, 600)
                    // Clamped to fixed ranges, e.g. a requested 2 s poll becomes 5 and a 90000 ms
                    // delay becomes 60000.
                    it.sendDelayMs = sendDelayMs.coerceIn(500, 60000)
                    // Appending to the loaded list is what makes writeAll persist the new
                    // connection.
                    all.add(it)
                }
        // On both the new and the existing path the secret, name and offset are replaced, the
        // connection is re-enabled and the last error and push token are cleared.
        c.secret = secret
        c.name = name
        c.clockOffsetMs = offset
        c.enabled = true
        c.lastError = ""
        c.pushToken = ""
        writeAll(all)
        return c
    }

    // ── pending delivery reports per connection ──────────────────────────────
    @Synchronized
    fun addPending(connId: String, id: Long, status: String, error: String, dr: Boolean = false) {
        // Appends in call order with no check for an existing id, so repeated calls for one id
        // leave separate entries.
        val arr = JSONArray(sp.getString("pending_$connId", "[]") ?: "[]")
        arr.put(JSONObject().put("id", id).put("status", status).put("error", error).put("dr", dr))
        sp.edit().putString("pending_$connId", arr.toString()).apply()
    }

    @Synchronized
    fun takePending(connId: String): List<Pending> {
        val arr = JSONArray(sp.getString("pending_$connId", "[]") ?: "[]")
        // The stored list is cleared before the entries are returned, so each report is handed out
        // once; a caller that cannot deliver them must add them back with addPending.
        sp.edit().putString("pending_$connId", "[]").apply()
        val out = mutableListOf<Pending>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // error and dr may be absent and fall back to "" and false.
            out.add(Pending(o.getLong("id"), o.getString("status"),
                o.optString("error", ""), o.optBoolean("dr", false)))
        }
        return out
    }

    // ── inbox per connection ─────────────────────────────────────────────────
    @Synchronized
    fun addInbound(connId: String, uid: String, from: String, body: String, ts: Long) {
        val arr = JSONArray(sp.getString("inbox_$connId", "[]") ?: "[]")
        for (i in 0 until arr.length()) {
            // A uid already present is ignored, keeping the first stored copy of that message.
            if (arr.getJSONObject(i).optString("uid") == uid) return // dedupe
        }
        arr.put(JSONObject().put("uid", uid).put("from", from).put("body", body).put("ts", ts))
        // Cap the per-connection inbox at the most recent 200 messages.
        val trimmed = JSONArray()
        // Keeps only the newest 200, e.g. after adding the 201st entry start is 1 and the oldest
        // is dropped; with 50 entries start is 0 and all stay.
        val start = max(0, arr.length() - 200)
        for (i in start until arr.length()) trimmed.put(arr.get(i))
        sp.edit().putString("inbox_$connId", trimmed.toString()).apply()
    }

    @Synchronized
    fun peekInbound(connId: String): List<Inbound> {
        // Reads without removing, oldest first; entries stay until removeInbound drops them by
        // uid.
        val arr = JSONArray(sp.getString("inbox_$connId", "[]") ?: "[]")
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            // ts is optional and reads as 0 when absent, while uid, from and body are required.
            Inbound(o.getString("uid"), o.getString("from"), o.getString("body"), o.optLong("ts"))
        }
    }

    @Synchronized
    fun removeInbound(connId: String, uid: String) {
        // Drops every entry with this uid; an unknown uid rewrites the list unchanged.
        val arr = JSONArray(sp.getString("inbox_$connId", "[]") ?: "[]")
        val kept = JSONArray()
        for (i in 0 until arr.length()) {
            val u = arr.getJSONObject(i).optString("uid")
            if (u != uid) kept.put(arr.get(i))
        }
        sp.edit().putString("inbox_$connId", kept.toString()).apply()
    }

    // ── queued unpair/state sync ops ─────────────────────────────────────────
    @Synchronized
    fun queueUnpairAndRemove(c: Conn) {
        // Replace every queued op of this connection with an unpair, then drop it.
        val ops = readOps()
        // Any queued state op for this connection is discarded, since the unpair replaces it.
        ops.removeAll { it.connId == c.id }
        // The op keeps its own copy of URL, device id, secret and offset because remove() below
        // deletes the connection record.
        ops.add(SyncOp(c.id, SyncOp.UNPAIR, false, c.baseUrl, c.deviceId, c.secret,
            c.clockOffsetMs, System.currentTimeMillis()))
        writeOps(ops)
        // remove also drops this connection's pending reports and inbox.
        remove(c.id)
    }

    @Synchronized
    fun queueState(c: Conn, enabled: Boolean) {
        val ops = readOps()
        // Once an unpair is queued for the connection, later state changes are ignored.
        if (ops.any { it.connId == c.id && it.type == SyncOp.UNPAIR }) return
        // Only the latest state op per connection is kept, so rapid toggles collapse to the final
        // value.
        ops.removeAll { it.connId == c.id && it.type == SyncOp.STATE }
        ops.add(SyncOp(c.id, SyncOp.STATE, enabled, c.baseUrl, c.deviceId, c.secret,
            c.clockOffsetMs, System.currentTimeMillis()))
        writeOps(ops)
    }

    @Synchronized fun syncOps(): List<SyncOp> = readOps()
    /**
     * Parses the whole stored list just to test for emptiness.
     */
    @Synchronized fun hasSyncOps(): Boolean = readOps().isNotEmpty()

    @Synchronized
    fun removeSyncOp(op: SyncOp) {
        val ops = readOps()
        // Matches by connection, type and creation time rather than object identity, because
        // readOps builds new SyncOp objects on each call.
        ops.removeAll { it.connId == op.connId && it.type == op.type && it.createdMs == op.createdMs }
        writeOps(ops)
    }

    @Synchronized
    private fun readOps(): MutableList<SyncOp> {
        val arr = JSONArray(sp.getString("sync_ops", "[]") ?: "[]")
        val out = mutableListOf<SyncOp>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // enabled falls back to true, and clock_offset and created to 0, when absent.
            out.add(SyncOp(o.getString("conn_id"), o.getString("type"),
                o.optBoolean("enabled", true), o.getString("base_url"),
                o.getLong("device_id"), o.getString("secret"),
                o.optLong("clock_offset", 0), o.optLong("created", 0)))
        }
        return out
    }

    @Synchronized
    private fun writeOps(list: List<SyncOp>) {
        val arr = JSONArray()
        list.forEach {
            arr.put(JSONObject().put("conn_id", it.connId).put("type", it.type)
                .put("enabled", it.enabled).put("base_url", it.baseUrl)
                .put("device_id", it.deviceId).put("secret", it.secret)
                .put("clock_offset", it.clockOffsetMs).put("created", it.createdMs))
        }
        sp.edit().putString("sync_ops", arr.toString()).apply()
    }

    // ════════════════════════════════════════════════════════════════════════
    /** A paired web-portal connection. */
    class Conn(
        val id: String,
        var name: String,
        var baseUrl: String,
        var deviceId: Long,
        var secret: String
    ) {
        /**
         * These defaults match the fallbacks in fromJson, so a stored record missing a key loads
         * the same as a newly built Conn.
         */
        var enabled = true
        var mode = MODE_POLL
        var pollIntervalSec = 15
        var sendDelayMs = 3000L
        var simSlot = -1
        var clockOffsetMs = 0L      // server time minus local time
        var sent = 0
        var failed = 0
        var lastSyncMs = 0L
        var lastError = ""
        var pushToken = ""
        var pushAvailable = false
        var keywords = listOf<String>()
        var paused = false

        /**
         * Key names here must stay in step with fromJson, or saved values will load as defaults.
         */
        fun toJson(): JSONObject = JSONObject().apply {
            put("id", id); put("name", name); put("base_url", baseUrl)
            put("device_id", deviceId); put("secret", secret)
            put("clock_offset", clockOffsetMs); put("enabled", enabled)
            put("mode", mode); put("poll_interval", pollIntervalSec)
            put("send_delay", sendDelayMs); put("sim_slot", simSlot)
            put("sent", sent); put("failed", failed)
            put("last_sync", lastSyncMs); put("last_error", lastError)
            put("push_token", pushToken); put("push_available", pushAvailable)
            put("kw", JSONArray(keywords)); put("paused", paused)
        }

        companion object {
            fun fromJson(o: JSONObject): Conn {
                // name is optional and becomes "" when absent; id, base_url, device_id and secret
                // are required and throw JSONException when missing.
                val c = Conn(o.getString("id"), o.optString("name"),
                    o.getString("base_url"), o.getLong("device_id"), o.getString("secret"))
                c.clockOffsetMs = o.optLong("clock_offset", 0)
                c.enabled = o.optBoolean("enabled", true)
                c.mode = o.optInt("mode", MODE_POLL)
                c.pollIntervalSec = o.optInt("poll_interval", 15)
                c.sendDelayMs = o.optLong("send_delay", 3000)
                c.simSlot = o.optInt("sim_slot", -1)
                c.sent = o.optInt("sent", 0)
                c.failed = o.optInt("failed", 0)
                c.lastSyncMs = o.optLong("last_sync", 0)
                c.lastError = o.optString("last_error", "")
                c.pushToken = o.optString("push_token", "")
                c.pushAvailable = o.optBoolean("push_available", false)
                c.paused = o.optBoolean("paused", false)
                val kw = o.optJSONArray("kw")
                // Without a "kw" array the keyword list stays empty.
                if (kw != null) c.keywords = (0 until kw.length()).map { kw.getString(it) }
                return c
            }
        }

        val host: String get() = baseUrl.removePrefix("https://").removePrefix("http://")
    }

    /**
     * dr defaults to false, matching the default used when a stored entry lacks it.
     */
    class Pending(val id: Long, val status: String, val error: String, val dr: Boolean = false)
    class Inbound(val uid: String, val from: String, val body: String, val ts: Long)

    class SyncOp(
        val connId: String, val type: String, val enabled: Boolean,
        val baseUrl: String, val deviceId: Long, val secret: String,
        val clockOffsetMs: Long, val createdMs: Long
    ) {
        /**
         * These strings are written to and matched against the "type" field of stored ops.
         */
        companion object { const val STATE = "state"; const val UNPAIR = "unpair" }
    }

    companion object {
        /**
         * Values stored in Conn.mode; fromJson falls back to MODE_POLL.
         */
        const val MODE_POLL = 0
        const val MODE_PUSH = 1
        /** Safety-net poll interval while in push mode. */
        const val PUSH_SAFETY_POLL_SEC = 900

        /**
         * Name of the preferences file that openStore deletes and recreates when it cannot be
         * opened.
         */
        private const val FILE = "gateway_secure_v2"

        @Volatile private var inst: Store? = null
        /**
         * Double-checked creation on the companion's monitor; using the application context avoids
         * holding on to an Activity.
         */
        fun get(ctx: Context): Store = inst ?: synchronized(this) {
            inst ?: Store(ctx.applicationContext).also { inst = it }
        }

        /**
         * Open the encrypted preferences; if that fails, delete the file and
         * create a fresh one instead of crashing.
         */
        private fun openStore(ctx: Context): SharedPreferences {
            fun create(): SharedPreferences {
                val key = MasterKey.Builder(ctx)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
                return EncryptedSharedPreferences.create(
                    ctx, FILE, key,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                )
            }
            // If the first create() throws, the file and all stored state, including connections
            // and the lock verifier, are lost; an exception from the second create() is not
            // caught.
            return try {
                create()
            } catch (e: Exception) {
                ctx.deleteSharedPreferences(FILE)
                create()
            }
        }
    }
}
