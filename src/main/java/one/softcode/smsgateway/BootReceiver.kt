/*
 * On boot completion it always calls SyncOps.kick, then starts GatewayService only if the gateway
 * is enabled and at least one connection is enabled.
 */
package one.softcode.smsgateway

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Pokreće servis nakon restartovanja telefona ako je gateway uključen
 *  i postoji bar jedna uključena veza. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        try {
            val store = Store.get(context)
            SyncOps.kick(context)
            if (store.serviceEnabled && store.list().any { it.enabled }) {
                GatewayService.start(context)
            }
        } catch (e: Exception) {}
    }
}
