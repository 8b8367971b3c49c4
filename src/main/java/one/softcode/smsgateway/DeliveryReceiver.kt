/*
 * Counts delivery reports for each SMS and forwards one final outcome per message to the server.
 * pendingIntent creates one broadcast per part, with the connection, message and part encoded in
 * the data URI. expect must store the part count before sending; partDone then counts down in
 * shared preferences. All preference access is serialized on one lock. If the upload fails, the
 * outcome is handed to store.addPending.
 */
package one.softcode.smsgateway

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.telephony.SmsMessage

/**
 * Prima potvrde isporuke poslanih SMS poruka i javlja ishod serveru.
 * Kod poruka iz više dijelova uspjeh se javlja tek kada su potvrđeni
 * svi dijelovi; neuspjeh se javlja odmah. goAsync() drži prijemnik
 * živim dok se ishod šalje u pozadinskoj niti.
 */
class DeliveryReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        if (intent.action != ACTION) return
        val uri = intent.data ?: return
        val seg = uri.pathSegments
        // The path is connId/msgId/part, as built by pendingIntent; shorter paths are dropped.
        if (seg.size < 3) return
        val connId = seg[0]
        val msgId = seg[1].toLongOrNull() ?: return

        val pdu = intent.getByteArrayExtra("pdu")
        val smsStatus = pdu?.let {
            // If the PDU cannot be parsed, the status is null and the broadcast result code
            // decides the outcome.
            try { SmsMessage.createFromPdu(it, intent.getStringExtra("format")).status }
            catch (e: Exception) { null }
        }
        val outcome: String
        val error: String
        when {
            // Bez statusa iz PDU-a odlučuje kod rezultata
            smsStatus == null -> {
                outcome = if (resultCode == Activity.RESULT_OK) "delivered" else "undelivered"; error = ""
            }
            // Status 0–31 means completed, 32–63 is temporary, and 64 or higher is a permanent
            // failure; for example, 64 is reported as "status 0x40".
            smsStatus < 32 -> { outcome = "delivered"; error = "" }
            // The counter is left untouched, so a later final report for this part is still
            // counted.
            smsStatus < 64 -> return  // privremeni status - čeka se konačni ishod
            else -> { outcome = "undelivered"; error = "Poruka nije isporučena (status 0x${smsStatus.toString(16)})" }
        }

        // Uspjeh se šalje samo kada su stigli svi dijelovi -
        // neisporučen dio obara cijelu poruku. Neuspjeh se prijavljuje
        // odmah, bez čekanja na ostale dijelove.
        if (outcome == "delivered") {
            if (!partDone(ctx, connId, msgId)) return
        } else {
            // The entry is kept with a count of 0, so partDone drops a later "delivered" report
            // for this message.
            forget(ctx, connId, msgId)
        }

        val appCtx = ctx.applicationContext
        // goAsync keeps the broadcast alive past onReceive; the finally block always calls finish,
        // even when the early return is taken.
        val pr = goAsync()
        Thread({
            try {
                val store = Store.get(appCtx)
                if (store.get(connId) == null) return@Thread  // veza više ne postoji - ishod se gubi
                try {
                    Api(store, connId).result(msgId, outcome, error)
                    // The name is read again after the upload only for the log line; "?" is used
                    // if the connection has disappeared.
                    val connName = store.get(connId)?.name ?: "?"
                    AppLog.add("[$connName] Isporuka #$msgId: ${if (outcome == "delivered") "isporučeno" else "NEISPORUČENO"}")
                } catch (e: Exception) {
                    // slanje nije uspjelo - sačuvaj kao neposlato
                    store.addPending(connId, msgId, outcome, error)
                }
            } finally {
                pr.finish()
            }
        }, "delivery-report").start()
    }

    companion object {
        const val ACTION = "one.softcode.smsgateway.SMS_DELIVERED"
        private const val PREFS = "delivery_state"
        private val lock = Any()

        fun pendingIntent(ctx: Context, connId: String, msgId: Long, part: Int): PendingIntent {
            val intent = Intent(ctx, DeliveryReceiver::class.java)
                .setAction(ACTION)
                .setData(Uri.parse("smsgw://delivery/$connId/$msgId/$part"))
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    // On API 31+ the intent must be mutable so the system can add the "pdu" and
                    // "format" extras read in onReceive.
                    if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
            return PendingIntent.getBroadcast(ctx, 0, intent, flags)
        }

        /** Stavke starije od sedam dana brišu se pri sljedećem upisu. */
        private const val KEEP_MS = 7L * 24 * 60 * 60 * 1000

        /** Bilježi koliko potvrda isporuke se očekuje za poruku;
         *  usput briše zastarjele stavke. */
        fun expect(ctx: Context, connId: String, msgId: Long, parts: Int) = synchronized(lock) {
            val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val now = System.currentTimeMillis()
            val ed = prefs.edit()
            prefs.all.forEach { (k, v) ->
                val t = ((v as? String)?.substringAfter(':', ""))?.toLongOrNull() ?: 0L
                if (now - t > KEEP_MS) ed.remove(k)
            }
            // One editor applies the pruning and the new entry together.
            ed.putString("$connId/$msgId", "$parts:$now").apply()
        }

        fun forget(ctx: Context, connId: String, msgId: Long) = synchronized(lock) {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString("$connId/$msgId", "0:${System.currentTimeMillis()}").apply()
        }

        /** Vraća true kada je potvrđen zadnji dio poruke. */
        private fun partDone(ctx: Context, connId: String, msgId: Long): Boolean = synchronized(lock) {
                val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                val key = "$connId/$msgId"
                // vrijednost je "dijelovi:vrijeme"; vrijeme služi za čišćenje starih stavki
                val st = prefs.getString(key, null)
                // A missing entry counts as one part, so a report with no prior expect completes
                // immediately.
                val parts = st?.substringBefore(':')?.toIntOrNull() ?: 1
                // 0 is left by forget: a part already failed, so the message is not delivered.
                if (parts == 0) return@synchronized false
                val remaining = parts - 1
                // Example: expect with 3 parts stores "3:t"; the first report writes "2:…" and
                // returns false, the second writes "1:…", and the third removes the key and
                // returns true.
                if (remaining <= 0) {
                    prefs.edit().remove(key).apply()
                    true
                } else {
                    // The time is refreshed on every decrement, so a message still receiving
                    // reports is not pruned after seven days.
                    prefs.edit().putString(key, "$remaining:${System.currentTimeMillis()}").apply()
                    false
                }
            }
    }
}
