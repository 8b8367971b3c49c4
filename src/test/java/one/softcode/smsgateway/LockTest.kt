package one.softcode.smsgateway

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LockTest {
    private lateinit var store: Store
    private lateinit var conn: Store.Conn
    private val app get() = TestEnv.app

    @Before fun setUp() {
        store = TestEnv.setUp()
        conn = TestEnv.pair()
    }

    private fun user(name: String) = TestEnv.admin("user", JSONObject().put("user", name).put("pass", "tajna"))

    @Test fun theLoginScreenUnlocksWithAPortalUserAndRefusesAWrongPassword() {
        user("ana")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val fields = mutableListOf<EditText>(); var button: Button? = null
        fun walk(v: android.view.View) {
            if (v is EditText) fields.add(v) else if (v is Button) button = v
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(login.window.decorView)
        fields[0].setText("ana"); fields[1].setText("kriva"); button!!.performClick()
        TestEnv.waitFor { button!!.isEnabled }
        assertFalse(Lock.unlocked)
        fields[1].setText("tajna"); button!!.performClick()
        TestEnv.waitFor { login.isFinishing }
        assertTrue(Lock.unlocked)
        assertEquals("ana", store.lockUser)
    }

    @Test fun fiveWrongTriesLockOutHereAndThePortalRateLimits() {
        user("ivo")
        repeat(4) { assertEquals("Pogrešno korisničko ime ili lozinka.", Lock.verify(app, "ivo", "x").msg) }
        assertTrue(Lock.verify(app, "ivo", "x").msg.endsWith("Previše pokušaja – pokušaj za 30 s."))
        assertTrue(Lock.verify(app, "ivo", "tajna").msg.startsWith("Previše pokušaja. Pokušaj za"))
        try { Api(store, conn.id).appLogin("ivo", "tajna"); fail() } catch (e: ApiException) {
            assertEquals("rate_limited", e.code)
        }
    }

    @Test fun offlineOnlyTheLastUserUnlocksWithTheSavedVerifier() {
        user("mira")
        assertTrue(Lock.verify(app, "mira", "tajna").ok)
        store.update(conn.id) { it.baseUrl = "http://127.0.0.1:1" }
        assertEquals("Pogrešna lozinka.", Lock.verify(app, "mira", "kriva").msg)
        assertTrue(Lock.verify(app, "pero", "tajna").msg.contains("(mira)"))
        assertTrue(Lock.verify(app, "MIRA", "tajna").ok)
    }

    @Test fun theAppLocksAgainAfterTheTimeoutInTheBackground() {
        Lock.unlock()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertFalse(LoginActivity::class.java.name in TestEnv.started(main.get()))
        main.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(store.lockTimeoutMin + 1L))
        main.start()
        assertFalse(Lock.unlocked)
        assertTrue(LoginActivity::class.java.name in TestEnv.started(main.get()))
    }
}
