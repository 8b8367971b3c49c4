package one.softcode.smsgateway

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/** Traži servis u lokalnoj mreži (mDNS/DNS-SD) i vraća port prvog pronađenog. */
object NsdFinder {
    /** Blokirajuće; null ako u [timeoutMs] nije pronađen. Pretraga se uvijek zaustavlja. */
    fun find(ctx: Context, serviceType: String, timeoutMs: Long): Int? {
        val nsd = ctx.getSystemService(NsdManager::class.java)
        val done = CountDownLatch(1)
        val resolving = AtomicBoolean(false)
        var port: Int? = null
        val resolver = object : NsdManager.ResolveListener {
            override fun onServiceResolved(info: NsdServiceInfo) { port = info.port; done.countDown() }
            override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) { resolving.set(false) }
        }
        val listener = object : NsdManager.DiscoveryListener {
            override fun onServiceFound(info: NsdServiceInfo) {
                if (resolving.compareAndSet(false, true)) nsd.resolveService(info, resolver)
            }
            override fun onStartDiscoveryFailed(type: String, errorCode: Int) { done.countDown() }
            override fun onStopDiscoveryFailed(type: String, errorCode: Int) {}
            override fun onDiscoveryStarted(type: String) {}
            override fun onDiscoveryStopped(type: String) {}
            override fun onServiceLost(info: NsdServiceInfo) {}
        }
        nsd.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, listener)
        try {
            done.await(timeoutMs, TimeUnit.MILLISECONDS)
        } finally {
            try { nsd.stopServiceDiscovery(listener) } catch (_: Exception) {}
        }
        return port
    }
}
