package one.softcode.smsgateway

import android.content.Intent
import android.os.Looper
import android.provider.Telephony
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class InboundTest {

    /** SMS_RECEIVED as the radio hands it on: one SMS-DELIVER PDU, text in UCS-2. */
    private fun sms(from: String, body: String, minute: Int): Intent {
        val pdu = ByteArrayOutputStream()
        val digits = from.removePrefix("+")
        pdu.write(0); pdu.write(0x04); pdu.write(digits.length); pdu.write(0x91)
        (if (digits.length % 2 == 1) digits + "F" else digits).chunked(2)
            .forEach { pdu.write((it[1].digitToInt(16) shl 4) or it[0].digitToInt(16)) }
        pdu.write(0); pdu.write(0x08)
        pdu.write(byteArrayOf(0x52, 0x21, 0x61, 0x21, (minute / 10 or (minute % 10 shl 4)).toByte(), 0, 0))
        val text = body.toByteArray(Charsets.UTF_16BE)
        pdu.write(text.size); pdu.write(text)
        return Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", arrayOf<Any>(pdu.toByteArray())).putExtra("format", "3gpp")
    }

    private fun receive(i: Intent) { TestEnv.app.sendBroadcast(i); shadowOf(Looper.getMainLooper()).idle() }

    @Test fun aKeywordSmsReachesThePortalOnceAndOthersStayOnThePhone() {
        val store = TestEnv.setUp()
        val c = TestEnv.pair()
        TestEnv.admin("device", JSONObject().put("device_id", c.deviceId).put("keywords", JSONArray().put("STATUS")))
        val first = TestEnv.runGateway()
        TestEnv.waitFor { store.get(c.id)!!.keywords == listOf("STATUS") }
        first.destroy()

        receive(sms("+38761555666", "status 42", 10))
        receive(sms("+38761555666", "status 42", 10))
        receive(sms("+38761555666", "zdravo", 11))
        store.inboundEnabled = false
        receive(sms("+38761555666", "STATUS 43", 12))
        assertEquals(listOf("status 42"), store.peekInbound(c.id).map { it.body })

        val wake = shadowOf(TestEnv.app as android.app.Application).nextStartedService
        assertEquals(GatewayService.ACTION_WAKE, wake.action)
        val service = Robolectric.buildService(GatewayService::class.java, wake).create().startCommand(0, 1)
        try {
            TestEnv.waitFor { store.peekInbound(c.id).isEmpty() && AppLog.snapshot().contains("komanda STATUS") }
            val inbound = TestEnv.device(c.deviceId)!!.getJSONArray("inbound")
            assertEquals(1, inbound.length())
            assertEquals("+38761555666", inbound.getJSONObject(0).getString("from"))
            assertTrue(inbound.getJSONObject(0).getString("action").contains("STATUS"))
        } finally {
            service.destroy()
        }
    }
}
