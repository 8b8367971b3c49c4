package one.softcode.smsgateway

import android.content.Context
import android.telephony.SubscriptionManager

/** Pretvara SIM slot veze ili poruke u ID pretplate za slanje. */
object SimHelper {
    /** -1 = podrazumijevana SMS pretplata; 0, 1, … = aktivna pretplata u tom slotu. */
    fun resolve(ctx: Context, slot: Int): Int {
        if (slot < 0) return SubscriptionManager.getDefaultSmsSubscriptionId()
        val sm = ctx.getSystemService(SubscriptionManager::class.java)
        val info = try { sm.getActiveSubscriptionInfoForSimSlotIndex(slot) } catch (_: SecurityException) { null }
        return info?.subscriptionId
            ?: throw ApiException("no_sim", "SIM ${slot + 1} nije dostupna – u tom slotu nema aktivne kartice.")
    }
}
