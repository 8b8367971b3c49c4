package one.softcode.smsgateway

import android.Manifest
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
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
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private lateinit var store: Store
    private val app get() = TestEnv.app as Application

    @Before fun setUp() { store = TestEnv.setUp() }

    private fun settings() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    @Test fun theSettingsScreenKeepsWhatIsChanged() {
        val s = settings()
        s.findViewById<CheckBox>(R.id.cb_delivery).performClick()
        assertFalse(store.deliveryReports)
        s.findViewById<Button>(R.id.btn_lock_timeout).performClick()
        assertEquals(15, store.lockTimeoutMin)
        s.findViewById<EditText>(R.id.et_rate).setText("-3")
        s.findViewById<Button>(R.id.btn_save_rate).performClick()
        assertEquals("Unesi broj 0 ili veći.", ShadowToast.getTextOfLatestToast())
        s.findViewById<EditText>(R.id.et_rate).setText("12")
        s.findViewById<Button>(R.id.btn_save_rate).performClick()
        assertEquals(12, store.rateLimit)
    }

    @Test fun withTheGrantApplyLiftsTheAndroidLimitAndRestoreBringsItBack() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
        val s = settings()
        s.findViewById<Button>(R.id.btn_limit_apply).performClick()
        assertTrue(SmsLimit.isUnlocked(app))
        assertEquals(0, store.rateLimit)
        assertTrue(s.findViewById<TextView>(R.id.tv_limit_status).text.contains("uklonjen"))
        s.findViewById<Button>(R.id.btn_limit_restore).performClick()
        assertEquals(30, SmsLimit.currentMax(app))
        assertEquals("Vraćen podrazumijevani Android limit.", ShadowToast.getTextOfLatestToast())
    }

    @Test fun withoutTheGrantApplyAndRestoreAreRefused() {
        val s = settings()
        assertFalse(s.findViewById<Button>(R.id.btn_limit_apply).isEnabled)
        s.findViewById<Button>(R.id.btn_limit_apply).performClick()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Nedostaje dozvola."))
        s.findViewById<Button>(R.id.btn_limit_restore).performClick()
        assertEquals("Nije uspjelo (nema dozvole WRITE_SECURE_SETTINGS).", ShadowToast.getTextOfLatestToast())
        assertEquals(30, SmsLimit.currentMax(app))
        assertEquals(25, store.rateLimit)
    }

    @Test fun theAccessibilityServiceTicksRememberAndPressesAllow() {
        val svc = Robolectric.setupService(SmsConfirmService::class.java)
        fun node(block: AccessibilityNodeInfo.() -> Unit) = AccessibilityNodeInfo.obtain().apply(block)
        val remember = node { className = "android.widget.CheckBox"; isCheckable = true }
        val allow = node { viewIdResourceName = "android:id/button1"; text = "Dozvoli" }
        val root = node { }
        shadowOf(root).addChild(node { text = "Aplikacija šalje velik broj SMS poruka." })
        shadowOf(root).addChild(remember)
        shadowOf(root).addChild(allow)
        shadowOf(svc).setRootInActiveWindow(root)
        svc.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
            .apply { packageName = "com.android.phone" })
        assertEquals(listOf(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(remember).performedActions)
        assertEquals(listOf(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(allow).performedActions)
    }

    @Test fun theOnPhoneAdbGrantEndsWithItsNoEngineMessage() {
        val guide = Robolectric.buildActivity(AdbGrantActivity::class.java).setup().get()
        assertFalse(guide.findViewById<Button>(R.id.btn_pair_now).isEnabled)
        Robolectric.buildService(AdbGrantService::class.java, Intent(app, AdbGrantService::class.java)
            .setAction(AdbGrantService.ACTION_PAIR).putExtra(AdbGrantService.EXTRA_CODE, "123456"))
            .create().startCommand(0, 1)
        TestEnv.waitFor { AdbGrantState.success == false }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(guide.findViewById<TextView>(R.id.tv_status).text.startsWith("✖ Ovaj APK nema ugrađenu podršku"))
    }
}
