package one.softcode.smsgateway

import android.content.Context
import android.os.Build
import android.os.SystemClock
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlin.math.max
import kotlin.math.min

/**
 * Lokalna brava aplikacije: prijava preko servera (uz offline verifikator)
 * + auto-lock posle neaktivnosti.
 */
object Lock {

    /** Bez interneta, koliko je dugo dozvoljeno otključavati poslednjom potvrđenom lozinkom. */
    const val OFFLINE_DAYS = 14

    /**
     * Da li zaključavanje uopšte važi. Važi samo ako je uključeno
     * i ako postoji bar jedna veza sa serverom.
     */
    fun required(ctx: Context): Boolean {
        val s = Store.get(ctx)
        return s.lockEnabled && s.list().isNotEmpty()
    }

    /** Da li je aplikacija otključana. */
    @Volatile var unlocked = false
        private set

    /** Da li je Login ekran već otvoren (da se ne stakne više njih zaredom). */
    @Volatile var loginShowing = false

    /**
     * Number of started activities; 0 means the app is in background. leftAt uses elapsedRealtime,
     * so wall-clock changes don't affect the timeout.
     */
    private var started = 0
    private var leftAt = 0L

    /** Zaključava odmah. */
    fun lockNow() { unlocked = false }

    @Synchronized
    fun unlock() {
        unlocked = true
        // Marks the unlock time, so the timeout also counts from unlock when no activity is
        // started.
        leftAt = SystemClock.elapsedRealtime()
    }

    @Synchronized
    fun onActivityStart(ctx: Context) {
        // Vraćanje sa pozadine posle duže od dozvoljenog → opet zaključaj.
        if (started == 0 && unlocked) {
            val min = Store.get(ctx).lockTimeoutMin
            // "0" znači bez auto-zaključavanja; inače najmanje GRACE_MS.
            if (min > 0 && SystemClock.elapsedRealtime() - leftAt >= max(min * 60_000L, GRACE_MS)) unlocked = false
        }
        started++
    }
    @Synchronized fun onActivityStop() { if (started > 0) started--; if (started == 0) leftAt = SystemClock.elapsedRealtime() }

    class Result(val ok: Boolean, val msg: String = "")

    /**
     * Verifikuje prijavu redom na svim vezama. Ako nijedna ne odgovori,
     * prelazi na offline provjeru.
     */
    fun verify(ctx: Context, userIn: String, pass: String): Result {
        val s = Store.get(ctx)
        val user = userIn.trim()
        // Sačekaj posle previše promašaja.
        val now = System.currentTimeMillis()
        if (now < s.lockBlockedUntil)
            // Rounds up: 2 500 ms left shows "3 s".
            return Result(false, "Previše pokušaja. Pokušaj za ${(s.lockBlockedUntil - now) / 1000 + 1} s.")

        if (user.isEmpty() || pass.isEmpty()) return Result(false, "Unesi korisničko ime i lozinku.")

        var badCreds = false
        var ratedOut = false
        var unreachable = false
        for (c in s.list()) {
            try {
                if (Api(s, c.id).appLogin(user, pass)) {
                    // Potvrđeno. Zapamti verifikator za offline periode.
                    saveVerifier(s, user, pass)
                    s.lockFails = 0
                    s.lockBlockedUntil = 0
                    return Result(true)
                }
                // One rejection outranks rate limits and unreachable servers, so offline unlock is
                // never tried after a server said no.
                badCreds = true      // server odbio lozinku
                continue
            } catch (e: ApiException) {
                if (e.code == "rate_limited") { ratedOut = true; continue }
                // Ostale greške servera računaju se kao nedostupna veza.
            } catch (_: Exception) {}   // tu ga nema
            // Any error other than rate_limited counts as unreachable.
            unreachable = true
        }
        if (badCreds) return failed(s, "Pogrešno korisničko ime ili lozinka.")
        if (ratedOut) return Result(false, "Server je privremeno blokirao prijave sa ovog uređaja. Pokušaj za nekoliko minuta.")
        // Nijedan nije dohvatljiv → offline režim.
        if (unreachable) return offline(s, user, pass)
        // Reached only when there are no connections.
        return Result(false, "Nema nijedne veze za provjeru.")
    }

    /**
     * Offline: dok je korisnik bio online zadnji put, sačuvan je PBKDF2 verifikator.
     * Dozvoli otključavanje samo istom korisniku i unutar OFFLINE_DAYS od zadnje potvrde.
     */
    private fun offline(s: Store, user: String, pass: String): Result {
        val v = s.lockVerifier
        if (v.isEmpty()) return Result(false, "Nema veze sa serverom. Prva prijava zahtijeva internet.")
        val ageMs = System.currentTimeMillis() - s.lockVerifiedAt
        // 14 days = 1 209 600 000 ms, measured from the last online login; offline success doesn't
        // refresh lockVerifiedAt.
        if (ageMs > OFFLINE_DAYS * 86_400_000L)
            return Result(false, "Prijava bez interneta je istekla (${OFFLINE_DAYS} dana). Poveži se na internet.")
        // Username match ignores case; the verifier belongs only to the last online user.
        if (!user.equals(s.lockUser, ignoreCase = true))
            return failed(s, "Bez interneta se može prijaviti samo korisnik koji se zadnji prijavio (${s.lockUser}).")
        return if (checkVerifier(v, pass)) { s.lockFails = 0; s.lockBlockedUntil = 0; Result(true) }
               else failed(s, "Pogrešna lozinka.")
    }

    /** Posle 5 promašaja zaredom, rastući pauza do 15 min. */
    private fun failed(s: Store, msg: String): Result {
        val n = ++s.lockFails
        if (n >= 5) {
            // Wait doubles from the fifth failure: 5→30 s, 6→60 s, 7→120 s, 8→240 s, 9→480 s, 10+
            // capped at 900 s. Capping the shift at 5 keeps it from overflowing.
            val waitMs = min(30_000L shl minOf(n - 5, 5), 900_000L)
            s.lockBlockedUntil = System.currentTimeMillis() + waitMs
            return Result(false, "$msg Previše pokušaja – pokušaj za ${waitMs / 1000} s.")
        }
        return Result(false, msg)
    }

    // ── Hashing. PBKDF2-HMAC sa ITERATIONS iteracija. ──
    // Verifikator je [algo, iterations, salt, hash] spojeno u jedan string.

    /** PBKDF2-HMAC-SHA256 samo na 26+, inače SHA1. */
    private fun algo() = if (Build.VERSION.SDK_INT >= 26) "PBKDF2WithHmacSHA256" else "PBKDF2WithHmacSHA1"

    private fun derive(algo: String, pass: String, salt: ByteArray, iter: Int): ByteArray {
        val f = SecretKeyFactory.getInstance(algo)
        return f.generateSecret(PBEKeySpec(pass.toCharArray(), salt, iter, 256)).encoded
    }

    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
    private fun unhex(s: String) = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    private const val ITERATIONS = 120_000
    private const val GRACE_MS = 3_000L   // najkraće auto-zaključavanje

    private fun saveVerifier(s: Store, user: String, pass: String) {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val a = algo()
        // Algorithm and iteration count are stored per verifier, so changing ITERATIONS or algo()
        // still checks older ones. 256-bit output is 64 hex chars.
        s.lockVerifier = "$a:$ITERATIONS:${hex(salt)}:${hex(derive(a, pass, salt, ITERATIONS))}"
        s.lockUser = user
        s.lockVerifiedAt = System.currentTimeMillis()
    }

    private fun checkVerifier(v: String, pass: String): Boolean = try {
        val p = v.split(":")
        // Constant-time compare. A malformed verifier or bad hex throws and yields false, counted
        // as a wrong password.
        MessageDigest.isEqual(unhex(p[3]), derive(p[0], pass, unhex(p[2]), p[1].toInt()))
    } catch (_: Exception) { false }
}
