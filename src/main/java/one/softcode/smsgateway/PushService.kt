package one.softcode.smsgateway

import android.content.Context
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Prima FCM probudne poruke ({"wake":"1"}) i budi GatewayService. Kad stigne novi token,
 * ponovo pokreće servis ako je uključen.
 */
class PushService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        // Any message without wake set to "1" is ignored, so other data pushes never wake the
        // service.
        if (message.data["wake"] != "1") return
        // A missing or non-numeric "d" becomes 0.
        val doneId = message.data["d"]?.toLongOrNull() ?: 0L
        AppLog.add("Push: probuđen")
        GatewayService.wake(this, doneId)
    }

    override fun onNewToken(token: String) {
        if (Store.get(this).serviceEnabled) GatewayService.start(this)
    }
}
