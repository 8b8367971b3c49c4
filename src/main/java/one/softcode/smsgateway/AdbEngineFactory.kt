/*
 * Gates the pairing buttons through SUPPORTED and supplies AdbGrantService's engine. A null engine
 * makes the grant fail immediately.
 */
package one.softcode.smsgateway

import android.content.Context

/**
 * Stub: this build has no embedded ADB engine, so [SUPPORTED] is false and [create]
 * always returns null.
 */
object AdbEngineFactory {
    const val SUPPORTED = false
    fun create(ctx: Context): AdbEngine? = null
}
