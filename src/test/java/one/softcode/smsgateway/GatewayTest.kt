package one.softcode.smsgateway

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSmsManager
import org.robolectric.shadows.ShadowSubscriptionManager
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

@RunWith(RobolectricTestRunner::class)
class GatewayTest {
    private val SUB = 3
    private lateinit var store: Store
    private var service: ServiceController<GatewayService>? = null
    private val app get() = TestEnv.app as Application

    @Before fun setUp() {
        store = TestEnv.setUp()
        // The phone has one SIM, in slot 0, for SMS.
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(SUB).setSimSlotIndex(0).buildSubscriptionInfo())
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(SUB)
    }

    @After fun tearDown() { service?.destroy() }

    private fun startService() {
        service = TestEnv.runGateway()
    }

    /** The SMS that the service hands to the phone's SmsManager next. */
    private fun nextSms(): ShadowSmsManager.TextMultipartParams {
        val sms = shadowOf(SmsManager.getSmsManagerForSubscriptionId(SUB))
        TestEnv.waitFor { sms.lastSentMultipartTextMessageParams != null }
        return sms.lastSentMultipartTextMessageParams.also { sms.clearLastSentMultipartTextMessageParams() }
    }

    private fun status(c: Store.Conn, id: Long) = TestEnv.message(c.deviceId, id).getString("status")

    @Test fun sendsAQueuedSmsAndReportsItSentThenDelivered() {
        val c = TestEnv.pair()
        val id = TestEnv.queue(c, "+38761000111", "Vaš kod je 1234", dr = true)
        startService()
        val p = nextSms()
        assertEquals("+38761000111", p.destinationAddress)
        assertEquals(listOf("Vaš kod je 1234"), p.parts)

        p.sentIntents.forEach { it.send(Activity.RESULT_OK) }
        TestEnv.waitFor { status(c, id) == "sent" }
        p.deliveryIntents.forEach { it.send(Activity.RESULT_OK) }
        TestEnv.waitFor { status(c, id) == "delivered" }
        assertEquals(1, store.get(c.id)!!.sent)
    }

    @Test fun aMultipartSmsIsDeliveredOnlyOnceEveryPartIs() {
        val c = TestEnv.pair()
        val id = TestEnv.queue(c, "+38761000222", "Duga poruka. ".repeat(15), dr = true)
        startService()
        val p = nextSms()
        assertEquals(2, p.parts.size)
        p.sentIntents.forEach { it.send(Activity.RESULT_OK) }
        TestEnv.waitFor { status(c, id) == "sent" }

        p.deliveryIntents[0].send(Activity.RESULT_OK)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(500)
        assertEquals("sent", status(c, id))
        p.deliveryIntents[1].send(Activity.RESULT_OK)
        TestEnv.waitFor { status(c, id) == "delivered" }
    }

    @Test fun aMultipartSmsWithAnUndeliveredPartStaysUndelivered() {
        val c = TestEnv.pair()
        val id = TestEnv.queue(c, "+38761000223", "Duga poruka. ".repeat(15), dr = true)
        startService()
        val p = nextSms()
        p.sentIntents.forEach { it.send(Activity.RESULT_OK) }
        TestEnv.waitFor { status(c, id) == "sent" }

        p.deliveryIntents[0].send(Activity.RESULT_CANCELED)
        TestEnv.waitFor { status(c, id) == "undelivered" }
        p.deliveryIntents[1].send(Activity.RESULT_OK)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(500)
        assertEquals("undelivered", status(c, id))
    }

    @Test fun aFailedPartFailsTheMessageWithItsResultCode() {
        val c = TestEnv.pair()
        val id = TestEnv.queue(c, "+38761000333", "Duga poruka. ".repeat(15))
        startService()
        val p = nextSms()
        assertNull(p.deliveryIntents)
        p.sentIntents[0].send(Activity.RESULT_OK)
        p.sentIntents[1].send(SmsManager.RESULT_ERROR_RADIO_OFF)
        TestEnv.waitFor { status(c, id) == "failed" }
        assertTrue(TestEnv.message(c.deviceId, id).getString("error").contains("kod 2"))
        assertEquals(1, store.get(c.id)!!.failed)
    }

    @Test fun aMessageForAnEmptySimSlotFailsWithTheSimsName() {
        val c = TestEnv.pair()
        val id = TestEnv.queue(c, "+38761000444", "Poruka", sim = 2)
        startService()
        TestEnv.waitFor { status(c, id) == "failed" }
        assertTrue(TestEnv.message(c.deviceId, id).getString("error").startsWith("SIM 2"))
    }

    @Test fun followsThePortalsPauseKeywordsAndStop() {
        val c = TestEnv.pair()
        TestEnv.admin("device", JSONObject().put("device_id", c.deviceId).put("paused", true)
            .put("keywords", JSONArray().put("STATUS")))
        startService()
        TestEnv.waitFor { store.get(c.id)!!.paused && store.get(c.id)!!.keywords == listOf("STATUS") }

        TestEnv.admin("device", JSONObject().put("device_id", c.deviceId).put("stop", true))
        service!!.withIntent(android.content.Intent(app, GatewayService::class.java)
            .setAction(GatewayService.ACTION_WAKE)).startCommand(0, 2)
        TestEnv.waitFor { !store.serviceEnabled }
    }

    @Test fun aRevokedDeviceIsSwitchedOffAndADeletedOneRemoved() {
        val revoked = TestEnv.pair("A")
        val deleted = TestEnv.pair("B")
        TestEnv.admin("device", JSONObject().put("device_id", revoked.deviceId).put("revoked", true))
        TestEnv.admin("device", JSONObject().put("device_id", deleted.deviceId).put("deleted", true))
        startService()
        TestEnv.waitFor { store.get(revoked.id)?.enabled == false && store.get(deleted.id) == null }
        assertEquals("Uređaj je opozvan na serveru", store.get(revoked.id)!!.lastError)
    }

    @Test fun theLockedNotificationStopsThroughLoginAndThePortalSeesTheDeviceOffline() {
        val c = TestEnv.pair()
        startService()
        TestEnv.waitFor { TestEnv.device(c.deviceId)!!.getBoolean("online") }

        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val stop = shadowOf(shadowOf(nm).getNotification(1).actions[0].actionIntent).savedIntent
        assertEquals(LoginActivity::class.java.name, stop.component?.className)
        Lock.unlock()
        Robolectric.buildActivity(LoginActivity::class.java, stop).setup()
        service!!.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertFalse(store.serviceEnabled)
        service!!.destroy(); service = null
        TestEnv.waitFor { !TestEnv.device(c.deviceId)!!.getBoolean("online") }
    }
}
