package one.softcode.smsgateway

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private lateinit var store: Store
    private val app get() = TestEnv.app as Application

    @Before fun setUp() { store = TestEnv.setUp() }

    private fun boot() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun afterBootTheGatewayStartsOnlyWhenItAndAConnectionAreOn() {
        val c = TestEnv.pair()
        boot()
        assertNull(shadowOf(app).nextStartedService)
        store.serviceEnabled = true
        store.update(c.id) { it.enabled = false }
        boot()
        assertNull(shadowOf(app).nextStartedService)
        store.update(c.id) { it.enabled = true }
        boot()
        assertEquals(GatewayService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test fun aPushWakeMakesTheRunningServicePollAtOnce() {
        val c = TestEnv.pair()
        store.update(c.id) { it.pollIntervalSec = 600 }
        val service = TestEnv.runGateway()
        try {
            val polls = { TestEnv.device(c.deviceId)!!.getInt("polls") }
            TestEnv.waitFor { polls() > 0 }
            val before = polls()
            val push = Robolectric.buildService(PushService::class.java).create().get()
            push.onMessageReceived(RemoteMessage.Builder("gateway").addData("wake", "0").build())
            assertNull(shadowOf(app).nextStartedService)
            push.onMessageReceived(RemoteMessage.Builder("gateway").addData("wake", "1").build())
            val wake = shadowOf(app).nextStartedService
            assertEquals(GatewayService.ACTION_WAKE, wake.action)
            service.withIntent(wake).startCommand(0, 2)
            TestEnv.waitFor { polls() > before }
        } finally {
            service.destroy()
        }
    }

    @Test fun aPortalWithFirebaseOffersPushAndAPushConnectionFallsBackToPolling() {
        val fcm = JSONObject().put("project_id", "gw-test").put("app_id", "1:123:android:abc")
            .put("api_key", "AIzaTestKey").put("sender_id", "123")
        val code = TestEnv.admin("code", JSONObject().put("fcm", fcm)).getString("code")
        val add = Robolectric.buildActivity(AddConnectionActivity::class.java).setup().get()
        add.findViewById<EditText>(R.id.et_url).setText(TestEnv.portal)
        add.findViewById<EditText>(R.id.et_code).setText(code)
        add.findViewById<Button>(R.id.btn_pair).performClick()
        TestEnv.waitFor { add.isFinishing }
        val c = store.list().single()
        assertTrue(c.pushAvailable)
        assertTrue(FcmHelper.isReady(app))

        store.update(c.id) { it.mode = Store.MODE_PUSH }
        val service = TestEnv.runGateway()
        try {
            TestEnv.waitFor(40_000) { AppLog.snapshot().contains("Push:") && TestEnv.device(c.deviceId)!!.getInt("polls") > 0 }
        } finally {
            service.destroy()
        }
    }
}
