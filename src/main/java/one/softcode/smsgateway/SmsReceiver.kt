package one.softcode.smsgateway

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import java.util.UUID

/**
 * Prima SMS komande: poruka čija je prva riječ ključna riječ neke uključene veze sprema se za tu
 * vezu i veza se budi da je odmah proslijedi serveru. Ostale poruke se ne diraju.
 */
class SmsReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        val store = Store.get(ctx)
        if (!store.inboundEnabled) return
        val parts = Telephony.Sms.Intents.getMessagesFromIntent(intent)
        if (parts.isNullOrEmpty()) return
        val from = parts[0].originatingAddress ?: return
        val body = parts.joinToString("") { it.messageBody ?: "" }
        val ts = parts[0].timestampMillis
        val word = body.trim().split(Regex("\\s+"))[0]
        // Ista poruka primljena dvaput daje isti uid, pa je server obrađuje samo jednom.
        val uid = UUID.nameUUIDFromBytes("$from|$ts|$body".toByteArray()).toString()
        for (c in store.list()) {
            if (!c.enabled || c.keywords.none { it.equals(word, ignoreCase = true) }) continue
            store.addInbound(c.id, uid, from, body, ts)
            GatewayService.wake(ctx, c.deviceId)
        }
    }
}
