/*
 * Test helpers: the in-memory keystore, fresh app state for each test, the stand-in portal
 * (stubs/PortalServer.java, started once per test JVM on a free loopback port) and its admin calls.
 */
package one.softcode.smsgateway

import android.Manifest
import android.app.Application
import android.content.Context
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

object TestEnv {
    val portal: String by lazy {
        val p = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "stubs/PortalServer.java", "0")
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        p.inputStream.bufferedReader().readLine().substringAfter("listening on ")
    }

    val app: Context get() = RuntimeEnvironment.getApplication()

    /** A fresh Store (its file is new in every test) and a locked lock with no screen started. */
    fun setUp(): Store {
        Store::class.java.getDeclaredField("inst").apply { isAccessible = true }.set(null, null)
        Lock::class.java.getDeclaredField("started").apply { isAccessible = true }.setInt(null, 0)
        Lock.lockNow(); Lock.loginShowing = false
        return Store.get(app)
    }

    fun admin(call: String, body: JSONObject? = null): JSONObject {
        val c = URL("$portal/admin/$call").openConnection() as HttpURLConnection
        if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toString().toByteArray()) } }
        return JSONObject(c.inputStream.bufferedReader().use { it.readText() })
    }

    fun device(id: Long): JSONObject? {
        val arr = admin("state").getJSONArray("devices")
        return (0 until arr.length()).map { arr.getJSONObject(it) }.find { it.getLong("id") == id }
    }

    fun message(deviceId: Long, msgId: Long): JSONObject {
        val arr = device(deviceId)!!.getJSONArray("messages")
        return (0 until arr.length()).map { arr.getJSONObject(it) }.first { it.getLong("id") == msgId }
    }

    fun queue(c: Store.Conn, to: String, body: String, sim: Int = 0, dr: Boolean = false): Long =
        admin("queue", JSONObject().put("device_id", c.deviceId).put("to", to).put("body", body)
            .put("sim", sim).put("dr", dr)).getLong("id")

    /** Pairs as AddConnectionActivity does. */
    fun pair(name: String = "Portal"): Store.Conn {
        val code = admin("code", JSONObject().put("name", name)).getString("code")
        val r = Api.pair(portal, code, Store.get(app).getPhoneId())
        return Store.get(app).upsertPaired(r.baseUrl, r.deviceId, r.secret, r.name, r.serverTime, r.pollInterval, r.sendDelayMs)
    }

    /** Switches the gateway on, with SMS allowed, and runs the service that it starts. */
    fun runGateway(): ServiceController<GatewayService> {
        Store.get(app).serviceEnabled = true
        shadowOf(app as Application).grantPermissions(Manifest.permission.SEND_SMS)
        GatewayService.start(app)
        return runStartedService()
    }

    /** Runs the GatewayService that the app asked for last, as the phone would. */
    fun runStartedService(): ServiceController<GatewayService> = Robolectric.buildService(
        GatewayService::class.java, shadowOf(app as Application).nextStartedService).create().startCommand(0, 1)

    /** The screens [a] has started since the last call. */
    fun started(a: android.app.Activity): List<String?> =
        generateSequence { shadowOf(a).nextStartedActivity }.map { it.component?.className }.toList()

    /** Runs the main looper until [cond] holds. */
    fun waitFor(timeoutMs: Long = 20_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out; the app log:\n" + AppLog.snapshot() }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }
}
