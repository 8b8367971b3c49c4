package one.softcode.smsgateway

import java.util.ArrayDeque

/**
 * Ograničava ukupan broj poslatih SMS-ova u kliznom 30-minutnom prozoru. Stanje (timestampovi)
 * je samo u memoriji; sve metode su synchronized.
 */
object RateLimiter {

    private const val WINDOW_MS = 30 * 60 * 1000L // 30 minuta
    private val stamps = ArrayDeque<Long>()

    @Synchronized
    private fun prune(now: Long) {
        // A stamp exactly 30 minutes old still counts; it leaves only after that.
        while (stamps.isNotEmpty() && now - stamps.first() > WINDOW_MS) stamps.removeFirst()
    }

    /** Rezerviše dozvolu za do [want] slanja u datom prozoru limita. Vraća koliko ih je dozvoljeno (0..want). */
    @Synchronized
    fun reserve(limit: Int, want: Int): Int {
        // A zero or negative limit means unlimited: everything is granted and nothing is recorded,
        // so giveBack and nextFreeMs skip too.
        if (limit <= 0) return want
        val now = System.currentTimeMillis()
        prune(now)
        // Example: limit 10, 7 stamps in the window and want 5 gives 3; a full window gives 0.
        val allowed = minOf(want, (limit - stamps.size).coerceAtLeast(0))
        repeat(allowed) { stamps.addLast(now) }
        return allowed
    }

    /** Vraća [n] dozvola uklanjanjem najnovijih zapisa. */
    @Synchronized
    fun giveBack(limit: Int, n: Int) {
        if (limit <= 0) return
        repeat(n) { if (stamps.isNotEmpty()) stamps.removeLast() }
    }

    /** Koliko ms ostaje dok najstariji zapis ne istekne iz prozora (0 ako limit nije zadat ili nema zapisa). */
    @Synchronized
    fun nextFreeMs(limit: Int): Long {
        if (limit <= 0) return 0L
        val now = System.currentTimeMillis()
        prune(now)
        if (stamps.isEmpty()) return 0L
        // Kad najstariji slot istekne (stamp + 30min), jedan se oslobodi.
        return (stamps.first() + WINDOW_MS - now).coerceAtLeast(0L)
    }
}
