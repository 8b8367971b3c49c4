package one.softcode.smsgateway

import android.Manifest
import android.app.Application
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainTest {
    private lateinit var store: Store
    private val app get() = TestEnv.app as Application

    @Before fun setUp() { store = TestEnv.setUp() }

    @Test fun theAppStartsOnTheMainScreenWhichAsksForLoginOnceAConnectionExists() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component?.className)
        TestEnv.pair()
        val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        assertTrue(LoginActivity::class.java.name in TestEnv.started(main))
    }

    @Test fun theGatewaySwitchRunsTheServiceAndTheLogShowsIt() {
        val c = TestEnv.pair()
        Lock.unlock()
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<Switch>(R.id.sw_gateway).performClick()
        assertTrue(store.serviceEnabled)
        val service = TestEnv.runStartedService()
        try {
            TestEnv.waitFor { TestEnv.device(c.deviceId)!!.getInt("polls") > 0 }
            TestEnv.waitFor { main.findViewById<TextView>(R.id.tv_log).text.contains("Servis: 1 veza aktivno") }
            assertEquals("Servis radi", main.findViewById<TextView>(R.id.tv_service).text.toString())

            main.findViewById<Switch>(R.id.sw_gateway).performClick()
            assertFalse(store.serviceEnabled)
            assertEquals(GatewayService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        } finally {
            service.destroy()
        }
    }

    @Test fun disablingAndRemovingAConnectionReachThePortal() {
        val c = TestEnv.pair("Prodavnica")
        Lock.unlock()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val rows = main.findViewById<LinearLayout>(R.id.ll_conns)
        assertTrue(rows.getChildAt(0).findViewById<TextView>(R.id.tv_name).text.startsWith("Prodavnica"))

        rows.getChildAt(0).findViewById<Switch>(R.id.sw_enabled).performClick()
        assertFalse(store.get(c.id)!!.enabled)
        TestEnv.waitFor { !TestEnv.device(c.deviceId)!!.getBoolean("enabled") }
        TestEnv.waitFor { main.findViewById<TextView>(R.id.tv_log).text.contains("veza isključena") }
        assertFalse(rows.getChildAt(0).findViewById<Switch>(R.id.sw_enabled).isChecked)

        rows.getChildAt(0).findViewById<Button>(R.id.btn_remove).performClick()
        assertEquals(0, rows.childCount)
        TestEnv.waitFor { TestEnv.device(c.deviceId) == null }
        TestEnv.waitFor { main.findViewById<TextView>(R.id.tv_log).text.contains("obrisana i na serveru") }
    }
}
