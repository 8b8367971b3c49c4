/*
 * Keeps the newest 150 timestamped lines in memory, newest first, and notifies one listener after
 * each write.
 */
package one.softcode.smsgateway

import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale

/** Jednostavan kružni dnevnik za dijagnostiku. */
object AppLog {
    /** Poziva se pri svakom upisu. */
    @Volatile var listener: (() -> Unit)? = null

    private const val MAX = 150
    private val lines = ArrayDeque<String>()        // najnovije na početku
    /**
     * fmt is used only inside the synchronized add, so calls never share it concurrently.
     */
    private val fmt = SimpleDateFormat("HH:mm:ss", Locale.US)

    @Synchronized
    fun add(msg: String) {
        lines.addFirst("${fmt.format(Date())}  $msg")
        // After the 151st add, the oldest line is dropped from the tail.
        while (lines.size > MAX) lines.removeLast()
        // The listener runs on the caller's thread while the lock is still held.
        listener?.invoke()
    }

    @Synchronized
    fun snapshot(): String = lines.joinToString("\n")
}
