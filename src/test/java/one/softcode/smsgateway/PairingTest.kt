package one.softcode.smsgateway

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import com.google.zxing.client.android.Intents
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PairingTest {
    @Before fun setUp() { TestEnv.setUp() }

    @Test fun pairsThroughTheAddScreenAndTheCodeIsSpent() {
        val code = TestEnv.admin("code", JSONObject().put("name", "Skladište")).getString("code")
        val a = Robolectric.buildActivity(AddConnectionActivity::class.java).setup().get()
        a.findViewById<EditText>(R.id.et_url).setText(TestEnv.portal + "/")
        a.findViewById<EditText>(R.id.et_code).setText(code)
        a.findViewById<Button>(R.id.btn_pair).performClick()
        TestEnv.waitFor { a.isFinishing }

        val c = Store.get(a).list().single()
        assertEquals("Skladište", c.name)
        assertEquals(TestEnv.portal, c.baseUrl)
        assertNotNull(TestEnv.device(c.deviceId))
        try { Api.pair(TestEnv.portal, code, "other"); fail() } catch (e: ApiException) {
            assertEquals("invalid_code", e.code); assertEquals(404, e.http)
        }
    }

    @Test fun scannedQrCodePairs() {
        val code = TestEnv.admin("code").getString("code")
        val a = Robolectric.buildActivity(AddConnectionActivity::class.java).setup().get()
        a.findViewById<Button>(R.id.btn_scan).performClick()
        val scan = shadowOf(a).nextStartedActivityForResult
        assertEquals(ScanActivity::class.java.name, scan.intent.component?.className)
        Robolectric.buildActivity(ScanActivity::class.java, scan.intent).setup()

        shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT,
            JSONObject().put("url", TestEnv.portal).put("code", code).toString()))
        TestEnv.waitFor { a.isFinishing }
        assertEquals(1, Store.get(a).list().size)
        assertTrue(Lock.unlocked)
    }
}
