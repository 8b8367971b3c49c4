package one.softcode.smsgateway

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings

/**
 * Androidov prag odlaznih SMS-ova u 30 minuta (globalna postavka sms_outgoing_check_max_count,
 * 30 kad nije postavljena). Mijenjati je može samo aplikacija sa WRITE_SECURE_SETTINGS.
 */
object SmsLimit {
    private const val KEY = "sms_outgoing_check_max_count"
    private const val DEFAULT_MAX = 30
    private const val UNLOCKED_MAX = 100000

    fun canWrite(ctx: Context): Boolean =
        ctx.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED

    fun currentMax(ctx: Context): Int = Settings.Global.getInt(ctx.contentResolver, KEY, DEFAULT_MAX)

    fun isUnlocked(ctx: Context): Boolean = currentMax(ctx) >= UNLOCKED_MAX

    /** Upisuje vrlo visok prag; true ako ga postavka nakon toga zaista čita. */
    fun unlock(ctx: Context): Boolean = canWrite(ctx) && try {
        Settings.Global.putInt(ctx.contentResolver, KEY, UNLOCKED_MAX) && isUnlocked(ctx)
    } catch (_: SecurityException) { false }

    /** Briše vrijednost, pa opet važi podrazumijevani prag. */
    fun restore(ctx: Context): Boolean = canWrite(ctx) && try {
        Settings.Global.putString(ctx.contentResolver, KEY, null)
    } catch (_: SecurityException) { false }
}
