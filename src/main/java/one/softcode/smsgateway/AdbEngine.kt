/*
 * A pluggable ADB client that AdbGrantService drives in order: pair, connect, shell, then close.
 * Close always runs, and any errors it throws are swallowed.
 */
package one.softcode.smsgateway

/**
 * Pluggable ADB engine used by [AdbGrantService] for pairing, connecting and running
 * the grant command.
 */
interface AdbEngine {
    /** Pair: connects to [host]:[port] (wireless debugging pairing service) with the 6-digit [code]. */
    fun pair(host: String, port: Int, code: String)

    /** Connect to [host]:[port] (wireless debugging connect service). */
    fun connect(host: String, port: Int)

    /** Run a shell command on the connected device and return its output. */
    fun shell(command: String): String

    fun close()
}
