package one.softcode.smsgateway

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import androidx.core.content.ContextCompat
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Šalje SMS (i iz više dijelova) i čeka da stigne ishod slanja svakog dijela. Između dva slanja
 * drži najmanje zadani razmak.
 */
object SmsSender {
    class Track(val connId: String, val msgId: Long)
    class Result(val ok: Boolean, val error: String? = null)

    private const val ACTION_SENT = "one.softcode.smsgateway.SMS_SENT"
    private const val SENT_TIMEOUT_S = 60L
    private val seq = AtomicInteger()
    private var lastSendMs = 0L

    @Synchronized
    fun send(ctx: Context, delayMs: Long, to: String, body: String, subId: Int, track: Track?): Result {
        val wait = lastSendMs + delayMs - System.currentTimeMillis()
        if (wait > 0) Thread.sleep(wait)
        try {
            @Suppress("DEPRECATION")
            val sm = if (subId != SubscriptionManager.INVALID_SUBSCRIPTION_ID)
                SmsManager.getSmsManagerForSubscriptionId(subId) else SmsManager.getDefault()
            val parts = sm.divideMessage(body)
            val action = "$ACTION_SENT.${seq.incrementAndGet()}"
            val latch = CountDownLatch(parts.size)
            var failCode = 0
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(c: Context, i: Intent) {
                    if (resultCode != Activity.RESULT_OK && failCode == 0) failCode = resultCode
                    latch.countDown()
                }
            }
            ContextCompat.registerReceiver(ctx, receiver, IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED)
            try {
                val sent = ArrayList(parts.indices.map {
                    PendingIntent.getBroadcast(ctx, it, Intent(action).setPackage(ctx.packageName),
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                })
                val delivered = track?.let { t ->
                    DeliveryReceiver.expect(ctx, t.connId, t.msgId, parts.size)
                    ArrayList(parts.indices.map { DeliveryReceiver.pendingIntent(ctx, t.connId, t.msgId, it) })
                }
                sm.sendMultipartTextMessage(to, null, parts, sent, delivered)
                if (!latch.await(SENT_TIMEOUT_S, TimeUnit.SECONDS))
                    return Result(false, "Nema potvrde slanja od mreže (isteklo ${SENT_TIMEOUT_S} s)")
            } finally {
                ctx.unregisterReceiver(receiver)
            }
            return if (failCode == 0) Result(true) else Result(false, "Slanje nije uspjelo: ${codeName(failCode)}")
        } catch (e: InterruptedException) {
            throw e
        } catch (e: Exception) {
            return Result(false, "Slanje nije uspjelo: ${e.message ?: e.javaClass.simpleName}")
        } finally {
            lastSendMs = System.currentTimeMillis()
        }
    }

    private fun codeName(code: Int) = when (code) {
        SmsManager.RESULT_ERROR_GENERIC_FAILURE -> "opšta greška (kod $code)"
        SmsManager.RESULT_ERROR_RADIO_OFF -> "radio je isključen (kod $code)"
        SmsManager.RESULT_ERROR_NULL_PDU -> "prazan PDU (kod $code)"
        SmsManager.RESULT_ERROR_NO_SERVICE -> "nema mreže (kod $code)"
        else -> "kod $code"
    }
}
