package one.softcode.smsgateway

import android.content.Context
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Javljanje promjena veza serveru (vidi [Store.SyncOp]). Operacije se šalju u pozadinskoj dretvi,
 * s nekoliko pokušaja u sve većim razmacima. Operacije starije od [MAX_AGE_MS] ili one za uređaj
 * koji server više ne prihvaća se odbacuju.
 */
object SyncOps {

    // Razmaci između uzastopnih pokušaja, u ms. Nakon posljednjeg se dretva zaustavlja do sljedećeg kick().
    private val RETRY_MS = longArrayOf(5_000, 20_000, 60_000, 300_000, 900_000)

    // Nakon 30 dana operacija se odbacuje bez slanja.
    private const val MAX_AGE_MS = 30L * 24 * 60 * 60 * 1000

    // Odgovori nakon kojih nema smisla ponavljati: server taj uređaj više ne prihvaća.
    private val GIVE_UP = setOf("device_revoked", "device_deleted", "unauthorized")

    private val running = AtomicBoolean(false)

    /** Zapiši novo stanje veze (uključena/isključena) kao operaciju za javiti i pokreni slanje. */
    fun queueState(ctx: Context, c: Store.Conn, enabled: Boolean) {
        Store.get(ctx).queueState(c, enabled)
        kick(ctx)
    }

    /** Zapiši odspajanje veze kao operaciju za poslati i pokreni slanje. */
    fun unpairAndRemove(ctx: Context, c: Store.Conn) {
        Store.get(ctx).queueUnpairAndRemove(c)
        kick(ctx)
    }

    /** Probaj poslati sve čekajuće operacije u novoj pozadinskoj dretvi, s ponavljanjem. */
    fun kick(ctx: Context) {
        val store = Store.get(ctx)
        if (!store.hasSyncOps()) return
        // Only one sender thread runs at a time. A kick during a run returns here, and the running
        // thread rereads the queue before each pass.
        if (!running.compareAndSet(false, true)) return
        Thread({
            var gaveUp = false
            try {
                var attempt = 0
                while (store.hasSyncOps()) {
                    flushOnce(store)
                    if (!store.hasSyncOps()) break
                    // This gives six passes at most, with waits adding up to 5+20+60+300+900 s =
                    // 1285 s, about 21 minutes. After that, ops stay queued until the next kick.
                    if (attempt >= RETRY_MS.size) { gaveUp = true; break }
                    Thread.sleep(RETRY_MS[attempt])
                    attempt++
                }
            } catch (_: InterruptedException) {
            } finally {
                // This is reset even after an interrupt or exception, so a later kick can start a
                // new thread.
                running.set(false)
            }
            // A kick after the last empty-queue check above returned early, so its op is sent now.
            if (!gaveUp && store.hasSyncOps()) kick(ctx)
        }, "sync-ops").start()
    }

    // Jedan prolaz: probaj svaku operaciju i obriši ono što je otišlo.
    private fun flushOnce(store: Store) {
        for (op in store.syncOps()) {
            // Age is checked before sending. 30 days is 2,592,000,000 ms.
            if (System.currentTimeMillis() - op.createdMs > MAX_AGE_MS) {
                store.removeSyncOp(op)
                AppLog.add("Odustao od javljanja serveru (${op.type}) – prestaro")
                continue
            }
            try {
                val body = JSONObject()
                if (op.type == Store.SyncOp.STATE) body.put("enabled", op.enabled)
                // Odgovor servera se ne koristi.
                Api.signedRaw(op.baseUrl, op.deviceId, op.secret, op.clockOffsetMs,
                    op.type, body, { })
                // This is reached only when signedRaw returned without throwing.
                store.removeSyncOp(op)
                AppLog.add(
                    if (op.type == Store.SyncOp.UNPAIR) "Veza je obrisana i na serveru"
                    else "Server obaviješten: veza ${if (op.enabled) "uključena" else "isključena"}"
                )
            } catch (e: ApiException) {
                // A 404 is dropped like the give-up codes, not retried.
                if (e.code in GIVE_UP || e.http == 404) {
                    // Uređaj više ne postoji na serveru (obrisan, opozvan); nema kome javljati.
                    store.removeSyncOp(op)
                } else {
                    // Ostavi u redu za sljedeći prolaz.
                    AppLog.add("Server nije prihvatio promjenu (${e.code}) – pokušavam kasnije")
                }
            } catch (e: Exception) {
                // Ostavi u redu za sljedeći prolaz.
            }
        }
    }
}
