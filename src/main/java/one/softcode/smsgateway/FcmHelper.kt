/*
 * Keeps a Firebase project configuration as JSON in Store and builds the default FirebaseApp from
 * it. A server config is accepted only while none is stored. After that, offers with another
 * project_id are logged and refused, so the first project stays. init does nothing once any
 * FirebaseApp exists, and token works only after init has succeeded. reset clears the stored JSON
 * but leaves an app that is already running.
 */
package one.softcode.smsgateway

import android.content.Context
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject
import java.util.concurrent.TimeUnit

object FcmHelper {
    private class Cfg(val projectId: String, val appId: String, val apiKey: String, val senderId: String)

    private fun parse(s: String): Cfg? {
        if (s.isBlank()) return null
        return try {
            val o = JSONObject(s)
            // getString throws on any missing key, so the catch turns an incomplete config into
            // null.
            Cfg(o.getString("project_id"), o.getString("app_id"), o.getString("api_key"), o.getString("sender_id"))
        } catch (_: Exception) {
            null
        }
    }

    /** Inicijalizuj FirebaseApp iz sačuvane konfiguracije (ako je ima). */
    fun init(ctx: Context) {
        try {
            // A second initializeApp for the default app would throw, so this early return makes
            // init safe to repeat.
            if (isReady(ctx)) return
            val c = parse(Store.get(ctx).fcmConfig) ?: return
            val opts = FirebaseOptions.Builder()
                .setProjectId(c.projectId)
                .setApplicationId(c.appId)
                .setApiKey(c.apiKey)
                .setGcmSenderId(c.senderId)
                .build()
            FirebaseApp.initializeApp(ctx, opts)
        } catch (e: Exception) {
            AppLog.add("FCM init: ${e.message}")
        }
    }

    fun isReady(ctx: Context): Boolean = try { FirebaseApp.getApps(ctx).isNotEmpty() } catch (_: Exception) { false }

    /**
     * Prihvati FCM konfiguraciju servera. Ukoliko app još nema konfiguraciju, sačuvaj je i inicijalizuj.
     * Ako ima drugačiji project_id, zadrži postojeću.
     */
    fun offer(ctx: Context, json: JSONObject?): Boolean {
        if (json == null) return false
        val incoming = parse(json.toString()) ?: return false
        val store = Store.get(ctx)
        val current = parse(store.fcmConfig)
        if (current == null) {
            // Saves the whole incoming JSON text, extra keys included, not just the four parsed
            // fields.
            store.fcmConfig = json.toString()
            init(ctx)
            return isReady(ctx)
        }
        if (current.projectId != incoming.projectId) {
            AppLog.add("Server koristi drugi Firebase projekat (${incoming.projectId}) – push nije moguć za tu vezu")
            return false
        }
        // Same project: the stored config is kept, and the result only shows whether an app
        // exists.
        return isReady(ctx)
    }

    fun reset(ctx: Context) {
        Store.get(ctx).fcmConfig = ""
    }

    /** Blokirajuće – čeka token najviše 20 s. */
    fun token(): String = Tasks.await(FirebaseMessaging.getInstance().token, 20, TimeUnit.SECONDS)
}
