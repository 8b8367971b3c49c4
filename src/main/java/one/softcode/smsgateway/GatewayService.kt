/*
 * Runs the gateway as a foreground service that keeps one background thread per enabled
 * connection, with each thread repeatedly pulling outgoing SMS from its server, sending them and
 * reporting the outcome. The companion's start, wake and stop calls send intents, and
 * onStartCommand turns each intent into a reconcile of the worker threads plus an optional early
 * wake-up. Every ConnWorker loops through cycle, sleeping on its own semaphore for the returned
 * delay, and any wake, resync or shutdown call releases that semaphore to end the sleep early. The
 * service and its workers share the Store and the workers map, and the serviceRunning flag tells
 * every loop to stop once the service is destroyed. The ongoing notification is rebuilt after
 * every cycle from totals summed over the enabled connections.
 */
package one.softcode.smsgateway

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

class GatewayService : Service() {

    companion object {
        private const val CHANNEL = "gateway"
        private const val NOTIF_ID = 1
        const val ACTION_STOP = "one.softcode.smsgateway.STOP"
        const val ACTION_SYNC = "one.softcode.smsgateway.SYNC"
        const val ACTION_WAKE = "one.softcode.smsgateway.WAKE"
        const val EXTRA_DEVICE = "device_id"

        /**
         * Process-wide flag, set in onCreate and cleared in onDestroy, so other components can ask
         * whether an instance is alive without binding to it.
         */
        @Volatile
        private var isRunning = false
        fun isRunning() = isRunning

        fun start(ctx: Context) {
            // ACTION_SYNC makes onStartCommand reconcile the workers, and every existing worker
            // also re-checks its push registration.
            ContextCompat.startForegroundService(
                ctx, Intent(ctx, GatewayService::class.java).setAction(ACTION_SYNC)
            )
        }

        /** Budi servis za zadani uređaj (0 = sve veze), ako je servis uključen. */
        fun wake(ctx: Context, deviceId: Long) {
            // When the gateway is switched off in the store, no intent is sent at all, so this
            // call can never start a disabled service.
            if (!Store.get(ctx).serviceEnabled) return
            ContextCompat.startForegroundService(
                ctx, Intent(ctx, GatewayService::class.java)
                    .setAction(ACTION_WAKE).putExtra(EXTRA_DEVICE, deviceId)
            )
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, GatewayService::class.java))
        }
    }

    private lateinit var store: Store
    private val ctx get() = this
    /**
     * Per-instance stop signal read by every worker loop; onDestroy clears it, and
     * updateNotification also checks it before reposting.
     */
    @Volatile private var serviceRunning = true

    /** Jedan worker = jedna veza/uređaj (svaki sa samostalnim Api/push/petljom). */
    private inner class ConnWorker(val connId: String) : Thread("gw-$connId") {
        /**
         * Starts with no permits, so tryAcquire in run sleeps for the full delay unless wake,
         * requestSync or shutdown releases a permit first.
         */
        private val sem = Semaphore(0)
        @Volatile var alive = true
        /**
         * Starts true, so the first loop pass registers or clears the push token before the first
         * poll.
         */
        @Volatile private var needPushSync = true
        /**
         * Forces one registration after the worker starts even when the stored token already
         * matches, and stays true until a sync finishes without an exception.
         */
        private var firstSync = true
        private var pushOk = false
        private var rateLogged = false

        /**
         * Returns -1 when the connection is no longer in the store.
         */
        fun deviceId(): Long = store.get(connId)?.deviceId ?: -1L
        fun wake() { sem.release() }
        fun requestSync() { needPushSync = true; sem.release() }
        fun shutdown() { alive = false; sem.release() }

        override fun run() {
            val api = Api(store, connId)
            var failures = 0
            // The value of the try/catch becomes the sleep time: the delay returned by cycle on
            // success, or backoff(failures) after an error.
            while (alive && serviceRunning) {
                val nextInMs: Long = try {
                    if (needPushSync) { needPushSync = false; syncPush(api) }
                    val next = cycle(api)
                    failures = 0
                    // Checks before writing, so a healthy connection does not rewrite the store on
                    // every cycle.
                    if (!store.get(connId)?.lastError.isNullOrEmpty())
                        store.update(connId) { it.lastError = "" }
                    next
                } catch (_: InterruptedException) {
                    break
                } catch (e: ApiException) {
                    // These three codes end the thread through return, so the loop never sleeps on
                    // them; other API errors count as failures and retry with backoff.
                    when (e.code) {
                        "gone" -> return   // veza obrisana – worker prestaje
                        "device_revoked" -> { onRevoked(); return }
                        "device_deleted" -> { onDeletedOnServer(); return }
                        else -> {
                            // The counter resets only after a full successful cycle, so repeated
                            // errors raise the delay: 1 gives 10 s, 2 gives 20 s, 3 gives 40 s,
                            // and 4 or more hit the 60 s cap.
                            failures++
                            setError(e.message ?: e.code)
                            backoff(failures)
                        }
                    }
                } catch (e: Exception) {
                    failures++
                    setError("Mreža: " + (e.message ?: e.javaClass.simpleName))
                    backoff(failures)
                }
                updateNotification()
                // drainPermits drops any extra wake-ups that piled up during the cycle, so several
                // wake calls lead to only one extra cycle.
                try { sem.tryAcquire(nextInMs, TimeUnit.MILLISECONDS); sem.drainPermits() }
                catch (_: InterruptedException) { break }
            }
        }

        private fun connName() = store.get(connId)?.name ?: "?"

        private fun setError(msg: String) {
            store.update(connId) { it.lastError = msg }
            AppLog.add("[${connName()}] $msg")
        }

        /** Registruj ili odjavi push token zavisno od moda veze. */
        private fun syncPush(api: Api) {
            // pushOk is reset before any work, so a failed or skipped registration leaves idleWait
            // on the polling fallback.
            val c = store.get(connId) ?: return
            // Push (FCM) ne radi ni na uređajima bez Google Play servisa.
            pushOk = false
            try {
                if (c.mode == Store.MODE_PUSH) {
                    if (!FcmHelper.isReady(ctx)) {
                        throw ApiException(
                            "fcm_off",
                            "Push nije dostupan – server nema FCM podešavanja ili nema Google Play servisa. Koristi se polling."
                        )
                    }
                    val token = FcmHelper.token()
                    // Registers again only on the first sync or when the FCM token has changed
                    // since it was last stored.
                    if (firstSync || token != c.pushToken) {
                        api.registerPush(token)
                        store.update(connId) { it.pushToken = token }
                        AppLog.add("[${c.name}] Push registrovan")
                    }
                    pushOk = true
                } else if (c.pushToken.isNotEmpty()) {
                    api.registerPush("")
                    store.update(connId) { it.pushToken = "" }
                    AppLog.add("[${c.name}] Push isključen – polling")
                }
                firstSync = false
            } catch (e: ApiException) {
                // These codes are rethrown so that run can end the worker; every other push error
                // is only logged, and polling carries on.
                if (e.code == "device_revoked" || e.code == "gone") throw e
                AppLog.add("[${c.name}] Push: ${e.message}")
            } catch (e: Exception) {
                AppLog.add("[${c.name}] Push: ${e.message ?: e.javaClass.simpleName}")
            }
        }

        /**
         * Jedan ciklus veze: ispiraj queue, provjeri dozvolu, izvuci poruke i pošalji ih.
         * Vraća koliko najviše čekati do sljedećeg ciklusa.
         */
        private fun cycle(api: Api): Long {
            // A missing connection is turned into the "gone" code, which makes run exit quietly.
            val c = store.get(connId) ?: throw ApiException("gone", "Veza je obrisana")
            SyncOps.kick(ctx)
            // Pending results are sent before anything new is pulled, so the server gets outcomes
            // in the order the messages were handled.
            flushPending(api)
            // The inbound count feeds the idle decision at the end of the cycle; a paused
            // connection discards its inbound items and counts zero.
            val inboundSent = if (c.paused) clearInbound() else flushInbound(api)

            if (ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.SEND_SMS)
                != PackageManager.PERMISSION_GRANTED)
                throw ApiException("no_permission", "Nema dozvole za slanje SMS-a – otvori aplikaciju i dozvoli.")

            val subId = SimHelper.resolve(ctx, c.simSlot)   // podrazumijevana SIM

            // Zajednički limit: koliko ćemo povući ovog ciklusa (backendu se šalje ISTI broj)
            val limit = store.rateLimit
            // The reserved count is the exact number passed to poll, and whatever the server
            // doesn't fill is given back just after.
            val want = RateLimiter.reserve(limit, 10)
            if (want == 0) {
                if (!rateLogged) {
                    AppLog.add("Dostignut limit od $limit SMS / 30 min – čekam oslobađanje")
                    rateLogged = true
                }
                // With the limit used up, the next check is timed to when a slot frees, clamped to
                // between 2 and 60 seconds.
                return RateLimiter.nextFreeMs(limit).coerceIn(2000, 60000)
            }
            rateLogged = false

            // If the poll request itself fails, the whole reservation is returned before the error
            // reaches run's backoff.
            val poll = try {
                api.poll(want)
            } catch (e: Exception) {
                RateLimiter.giveBack(limit, want)   // greška na serveru → SMS nije potrošen
                throw e
            }
            // Neiskorištene rezervacije vrati u pool.
            RateLimiter.giveBack(limit, want - poll.messages.size)
            // Written only after a successful poll, so lastSyncMs marks the last time the server
            // actually answered.
            store.update(connId) { it.lastSyncMs = System.currentTimeMillis() }

            // Sinhronizuj pauzu i listu ključnih riječi sa serverom
            poll.paused?.let { p ->
                if (p != c.paused) {
                    store.update(connId) { it.paused = p }
                    AppLog.add("[${c.name}] ${if (p) "Pauzirano" else "Nastavljeno"} sa servera")
                }
            }
            // Disabling the service in the store before stopSelf makes onDestroy announce every
            // enabled connection as offline.
            if (poll.stop) {   // server traži gašenje sa uređaja
                AppLog.add("[${c.name}] Server je zatražio zaustavljanje servisa")
                store.serviceEnabled = false
                stopSelf()
                return 60000
            }
            poll.keywords?.let { if (it != c.keywords) store.update(connId) { x -> x.keywords = it } }
            // Passes the connection and true to SyncOps.queueState when the server reports it as
            // disabled.
            if (poll.serverEnabled == false) SyncOps.queueState(ctx, c, true)   // server vodi vezu kao isključenu

            for (m in poll.messages) {
                // Messages that arrive after shutdown are not sent; each one is reported as
                // "requeue" instead.
                if (!alive || !serviceRunning) { report(api, m.id, "requeue", ""); continue }
                deliver(api, c, m, subId)
            }
            // A cycle is idle only when nothing went out and nothing came in.
            if (poll.messages.isEmpty() && inboundSent == 0) {
                val idle = idleWait(c)
                // The server hint gets one extra second and wins only if it is shorter; for
                // example, nextInSec 5 gives 6000 ms, which beats a 30000 ms idle wait.
                val next = poll.nextInSec?.let { it * 1000L + 1000L }
                return if (next != null && next < idle) next else idle
            }
            // After any work, the next cycle comes about 1.5 s later so that a backlog drains
            // quickly.
            return 1500
        }

        /** Koliko čekati do sljedećeg ciklusa kad nema posla. */
        private fun idleWait(c: Store.Conn): Long {
            // Reads the paused flag fresh from the store, because the poll in this same cycle may
            // have just changed it.
            if (store.get(connId)?.paused == true) return 60000
            val sec = if (c.mode == Store.MODE_PUSH) {
                if (pushOk) return Store.PUSH_SAFETY_POLL_SEC * 1000L   // push radi – rijetka provjera
                // Push failed, so the next loop retries registration and polls at least
                // every 60 s meanwhile.
                needPushSync = true                 // push je pao → povremeno pokušavaj ponovo
                maxOf(c.pollIntervalSec, 60)
            } else c.pollIntervalSec
            return sec * 1000L
        }

        /** Pošalji jednu poruku i prijavi ishod. */
        private fun deliver(api: Api, c: Store.Conn, m: Api.Msg, defaultSubId: Int) {
            // Multi-SIM override: ako je poruka tražila konkretnu SIM koristi nju,
            // inače podrazumijevana veze.
            var subId = defaultSubId
            // Message SIM numbers start at 1 while slots start at 0, so sim 2 resolves slot 1; 0
            // or less keeps the connection's default SIM.
            if (m.sim > 0) {
                try { subId = SimHelper.resolve(ctx, m.sim - 1) }
                catch (e: ApiException) {
                    store.update(connId) { it.failed += 1 }
                    AppLog.add("[${c.name}] Neuspjeh #${m.id}: ${e.message}")
                    report(api, m.id, "failed", e.message ?: "SIM nije dostupna")
                    return
                }
            }
            // A delivery report is tracked only when both the message asks for one and the global
            // setting allows it.
            val wantDr = m.dr && store.deliveryReports
            AppLog.add("[${c.name}] Šaljem #${m.id} → ${mask(m.to)}" + if (m.sim > 0) " (SIM ${m.sim})" else "")
            val r = SmsSender.send(ctx, c.sendDelayMs, m.to, m.body, subId,
                if (wantDr) SmsSender.Track(connId, m.id) else null)
            if (r.ok) {
                store.update(connId) { it.sent += 1 }
                AppLog.add("[${c.name}] Poslano #${m.id}")
            } else {
                store.update(connId) { it.failed += 1 }
                AppLog.add("[${c.name}] Neuspjeh #${m.id}: ${r.error}")
            }
            // The dr flag goes to the server with the result, so it knows a delivery report may
            // follow.
            report(api, m.id, if (r.ok) "sent" else "failed", r.error ?: "", wantDr)
        }

        /** Pošalji ishod; ako ne uspije, spasi za kasnije. */
        private fun report(api: Api, msgId: Long, status: String, error: String, dr: Boolean = false) {
            // A failed report is never lost: it goes to the pending store, and flushPending
            // retries it at the start of the next cycle.
            try {
                api.result(msgId, status, error, dr)
            } catch (_: Exception) {
                store.addPending(connId, msgId, status, error, dr)
                AppLog.add("[${connName()}] Ishod #$msgId će biti poslat kasnije")
            }
        }

        /** Pošalji primljene SMS-ove serveru. Vraća broj poslanih. */
        private fun flushInbound(api: Api): Int {
            // Each item is removed only after the server accepts it, so a network error leaves it
            // and every later item for the next cycle.
            var sent = 0
            for (ib in store.peekInbound(connId)) {
                try {
                    val action = api.inbound(ib.uid, ib.from, ib.body, ib.ts)
                    store.removeInbound(connId, ib.uid)
                    sent++
                    AppLog.add("[${connName()}] SMS komanda od ${mask(ib.from)}: $action")
                } catch (e: ApiException) {
                    // HTTP 400 means the server rejected this item, so it is dropped instead of
                    // being retried forever; any other API error aborts the flush.
                    if (e.http == 400) store.removeInbound(connId, ib.uid) else throw e
                }
            }
            return sent
        }

        /** Pauzirana veza odbacuje ulazne poruke, ali ih ne šalje backendu. */
        private fun clearInbound(): Int {
            // Always returns 0, so a paused connection never looks busy to the idle check in
            // cycle.
            for (item in store.peekInbound(connId)) store.removeInbound(connId, item.uid)
            return 0
        }

        /** Ponovo pošalji sve sačuvane ishode; poredak se čuva. */
        private fun flushPending(api: Api) {
            // takePending empties the stored queue, so items that are not confirmed must be put
            // back by hand.
            val items = store.takePending(connId)
            items.forEachIndexed { index, it ->
                try {
                    api.result(it.id, it.status, it.error, it.dr)
                } catch (e: Exception) {
                    // Re-adds the failed item and everything after it in the same order; with
                    // three items where the second fails, items two and three go back.
                    items.subList(index, items.size).forEach {
                        store.addPending(connId, it.id, it.status, it.error, it.dr)
                    }
                    // Rethrowing aborts the cycle, so no new messages are pulled while older
                    // results are still unsent.
                    throw e
                }
            }
        }

        private fun onDeletedOnServer() {
            AppLog.add("[${connName()}] Veza je obrisana na serveru – uklonjena iz aplikacije")
            // The connection is deleted from the store, so reconcile will not start a worker for
            // it again.
            store.remove(connId)
            workers.remove(connId)
            // The last worker to leave stops the whole service, but only when no shutdown is
            // already under way.
            if (workers.isEmpty() && serviceRunning) stopSelf()
        }

        private fun onRevoked() {
            AppLog.add("[${connName()}] Uređaj je opozvan na serveru – veza isključena")
            store.update(connId) {
                // The connection is disabled but kept, so its error stays visible and reconcile
                // skips it until it is enabled again.
                it.enabled = false
                it.lastError = "Uređaj je opozvan na serveru"
            }
            workers.remove(connId)
            if (workers.isEmpty() && serviceRunning) stopSelf()
        }
    }

    /**
     * Concurrent map, because workers remove themselves from their own threads while the main
     * thread reconciles.
     */
    private val workers = ConcurrentHashMap<String, ConnWorker>()
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onCreate() {
        super.onCreate()
        isRunning = true
        store = Store.get(this)
        createChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            store.serviceEnabled = false
            AppLog.add("Servis zaustavljen")
            stopSelf(); return START_NOT_STICKY
        }
        // Called before any check that may stop the service, because a service started with
        // startForegroundService must enter the foreground promptly.
        ServiceCompat.startForeground(this, NOTIF_ID, buildNotification("Pokrećem…"), fgsType())
        // Stops at once when the gateway is switched off or no connection is enabled.
        if (!store.serviceEnabled || store.list().none { it.enabled }) {
            stopSelf(); return START_NOT_STICKY
        }
        // Acquired only once per instance, so a repeated start command does not take a second
        // lock.
        if (wakeLock == null) acquireWakeLock()
        // Runs before the wake step, so a newly enabled connection already has a worker that can
        // be woken.
        reconcile()
        // WAKE: probudi odmah samo traženu vezu (0 = sve veze)
        if (intent?.action == ACTION_WAKE) {
            val devId = intent?.getLongExtra(EXTRA_DEVICE, 0L) ?: 0L
            // A device id of 0 wakes all workers; any other value wakes only the workers whose
            // connection has that id.
            val targeted = workers.values.filter { devId == 0L || it.deviceId() == devId }
            targeted.forEach { it.wake() }
        }
        updateNotification()
        return START_STICKY
    }

    override fun onDestroy() {
        isRunning = false; serviceRunning = false
        // The snapshot is taken before clear so announceOffline can still wait for these threads.
        val stopping = workers.values.toList()
        stopping.forEach { it.shutdown() }
        workers.clear()
        // Servis je isključen: javi serveru da su veze offline.
        if (!store.serviceEnabled) announceOffline(stopping)
        // Release is guarded by isHeld and any exception is swallowed, so a lock that was never
        // acquired does not stop the teardown.
        try { wakeLock?.takeIf { it.isHeld }?.release() } catch (_: Exception) {}
        super.onDestroy()
    }

    /** Uskladi niti radnika sa listom omogućenih veza (dodaj novu, ukloni onu koje više nema). */
    private fun reconcile() {
        val enabled = store.list().filter { it.enabled }
        val ids = enabled.map { it.id }.toSet()
        // Workers whose connection was disabled or removed are shut down and dropped from the map.
        for (id in workers.keys.toList()) if (id !in ids) workers.remove(id)?.shutdown()
        for (c in enabled) {
            val w = workers[c.id]
            // New connections get a new thread; existing ones only get a push resync and an
            // immediate cycle.
            if (w == null) { workers[c.id] = ConnWorker(c.id).also { it.start() } }
            else w.requestSync()
        }
        if (workers.isNotEmpty())
            AppLog.add("Servis: ${workers.size} ${if (workers.size == 1) "veza" else "veze/veza"} aktivno")
    }

    private fun announceOffline(stopped: List<Thread>) {
        val targets = store.list().filter { it.enabled }
        if (targets.isEmpty()) return
        // Runs off the main thread because offline makes network calls, and destruction should not
        // wait on them.
        Thread {
            // Waits up to 3 s for each stopped worker, so its last requests finish before the
            // offline notice is sent.
            stopped.forEach { try { it.join(3000) } catch (_: InterruptedException) {} }
            targets.forEach { c ->
                try { Api(store, c.id).offline() } catch (_: Exception) {}
            }
        }.start()
    }

    /**
     * The exponent is capped at 4 and the result at 60 s; failures 1, 2 and 3 give 10, 20 and 40
     * s.
     */
    private fun backoff(failures: Int) =
        (5000L * (1L shl failures.coerceAtMost(4))).coerceAtMost(60000L)

    /** Maskiraj broj u logu. */
    private fun mask(n: String): String =
        if (n.length > 6) n.take(4) + "•••" + n.takeLast(2) else "•••"

    // ---------- Notifikacija ----------
    private fun statusText(): String {
        // Only enabled connections count, and just the first error found is shown after the
        // totals.
        val cs = store.list().filter { it.enabled }
        val sent = cs.sumOf { it.sent }; val fail = cs.sumOf { it.failed }
        val err = cs.firstOrNull { it.lastError.isNotEmpty() }?.lastError
        val head = "Veza: ${cs.size} · poslano $sent · greške $fail"
        return if (err != null) "$head · $err" else head
    }

    /** Od API 34 specialUse tip, ispod se uzima tip iz manifesta. */
    private fun fgsType() = when {
        // API 34 and later use the special-use type, 29 to 33 take the type declared in the
        // manifest, and older versions pass 0.
        Build.VERSION.SDK_INT >= 34 ->
            android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
        Build.VERSION.SDK_INT >= 29 ->
            android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST
        else -> 0
    }

    private fun createChannel() {
        // Channels exist only from API 26, and low importance keeps the ongoing notification
        // silent.
        if (Build.VERSION.SDK_INT >= 26) {
            val ch = NotificationChannel(CHANNEL, "SMS Gateway", NotificationManager.IMPORTANCE_LOW)
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(ch)
        }
    }

    private fun buildNotification(text: String): Notification {
        // Request codes 0 and 1 keep the open and stop PendingIntents separate even with
        // FLAG_UPDATE_CURRENT.
        val open = PendingIntent.getActivity(ctx, 0,
            Intent(ctx, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // When a lock is required, the stop button opens the login screen with EXTRA_STOP instead
        // of sending ACTION_STOP straight to the service.
        val stop = if (Lock.required(ctx)) PendingIntent.getActivity(ctx, 1,
            Intent(ctx, LoginActivity::class.java).putExtra(LoginActivity.EXTRA_STOP, true),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        else PendingIntent.getService(
            ctx, 1,
            Intent(ctx, GatewayService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle("SMS Gateway")
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(open)
            .addAction(0, "Zaustavi", stop)
            .build()
    }

    private fun updateNotification() {
        // Once the service is destroyed, a worker finishing its last cycle does not repost the
        // notification.
        if (!serviceRunning) return
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
            .notify(NOTIF_ID, buildNotification(statusText()))
    }

    /** Djelimičan wake-lock da CPU ne zaspi dok servis radi. */
    private fun acquireWakeLock() {
        // A non-reference-counted lock is released by a single release call in onDestroy, no
        // matter how often acquire ran.
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "smsgateway:loop")
            .apply { setReferenceCounted(false); acquire() }
    }

    override fun onBind(intent: Intent?) = null
}
