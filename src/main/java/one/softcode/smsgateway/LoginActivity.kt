/*
 * Builds a login screen entirely in code and keeps the rest of the app behind `Lock` until the
 * server accepts the credentials. `onCreate` marks the screen as showing, then either leaves at
 * once through `finishUnlocked` or builds the form. `submit` runs `Lock.verify` on a worker thread
 * and posts the result back to the UI thread. `finishUnlocked` unlocks, clears the showing flag,
 * can ask `GatewayService` to stop, and closes the screen. `onDestroy` also clears the flag, so it
 * is reset even when the screen closes without unlocking.
 */
package one.softcode.smsgateway

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity

/**
 * Mobile login screen. Shown while the session is not yet unlocked and the
 * lock is required. The SMS gateway service keeps running in the
 * background; this screen only guards access to the app UI.
 */
class LoginActivity : AppCompatActivity() {

    private lateinit var etUser: EditText
    private lateinit var etPass: EditText
    private lateinit var btn: Button
    private lateinit var tvMsg: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before the early-exit check so that `finishUnlocked` clears it on either path.
        Lock.loginShowing = true
        // Keep screenshots out of the login screen.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )

        val store = Store.get(this)
        // If already unlocked (or lock not required), never show this screen.
        if (Lock.unlocked || !Lock.required(this)) {
            finishUnlocked(); return
        }

        val dp = resources.displayMetrics.density
        // Converts dp to whole pixels by truncation; at density 2.0, px(28) is 56 and at 1.5,
        // px(7) is 10.
        fun px(v: Int) = (v * dp).toInt()

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(Color.parseColor("#070b14"))
            setPadding(px(28), px(24), px(28), px(24))
        }

        fun label(text: String, size: Float, color: String, bold: Boolean = false) =
            TextView(this).apply {
                this.text = text
                textSize = size
                setTextColor(Color.parseColor(color))
                if (bold) setTypeface(typeface, android.graphics.Typeface.BOLD)
            }

        root.addView(label("SMS GATEWAY", 22f, "#ffffff", bold = true))
        val sub = label("Prijavi se korisnikom i lozinkom sa servera. " +
            "SMS servis u pozadini radi i bez prijave.", 14f, "#9fb0c8")
        sub.setPadding(0, px(6), 0, px(22))
        root.addView(sub)

        fun field(hintText: String, pass: Boolean) = EditText(this).apply {
            hint = hintText
            setTextColor(Color.WHITE)
            setHintTextColor(Color.parseColor("#6b7a90"))
            setBackgroundColor(Color.parseColor("#0d1526"))
            setPadding(px(14), px(12), px(14), px(12))
            // The password variation masks the typed text, while the username field only turns off
            // suggestions.
            inputType = if (pass)
                android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
            else android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            maxLines = 1
            // Next moves focus from the username to the password, and Done on the password is
            // handled by the editor listener below.
            imeOptions = if (pass) EditorInfo.IME_ACTION_DONE else EditorInfo.IME_ACTION_NEXT
        }
        // Prefilled with the stored username; when that is non-empty, focus starts on the password
        // field instead.
        etUser = field("Korisničko ime", false).apply { setText(store.lockUser) }
        etPass = field("Lozinka", true)
        // One params object is shared by both fields, so they get the same width and bottom
        // margin.
        val lpf = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { bottomMargin = px(12) }
        root.addView(etUser, lpf); root.addView(etPass, lpf)

        btn = Button(this).apply {
            text = "Prijavi se"
            setTextColor(Color.parseColor("#04121a"))
            setBackgroundColor(Color.parseColor("#36d6ff"))
            setOnClickListener { submit() }
        }
        root.addView(btn, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, px(48)).apply { topMargin = px(6) })

        tvMsg = label("", 14f, "#ff6b6b").apply { setPadding(0, px(14), 0, 0) }
        root.addView(tvMsg)

        setContentView(root)
        // The `isEnabled` check stops the Done key from starting a second verification while one
        // is running; returning true consumes the key event.
        etPass.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) { if (btn.isEnabled) submit(); true } else false
        }
        (if (store.lockUser.isNotEmpty()) etPass else etUser).requestFocus()

        // Back on the login screen just sends the app to background — the
        // service keeps running and the app stays locked.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { moveTaskToBack(true) }
        })
    }

    private fun submit() {
        val u = etUser.text.toString()
        val p = etPass.text.toString()
        // The button stays disabled until a failed result re-enables it, so only one verification
        // thread runs at a time.
        btn.isEnabled = false
        tvMsg.setTextColor(Color.parseColor("#9fb0c8"))
        tvMsg.text = "Provjera…"
        val ctx = applicationContext
        Thread {
            // Any exception becomes a failed `Result` carrying its message, so the UI always gets
            // an answer and re-enables the button.
            val r = try { Lock.verify(ctx, u, p) }
            catch (e: Exception) { Lock.Result(false, "Greška: ${e.message}") }
            runOnUiThread {
                // The worker can finish after the activity is gone, and then its views must not be
                // touched.
                if (isFinishing || isDestroyed) return@runOnUiThread
                if (r.ok) {
                    finishUnlocked()
                } else {
                    btn.isEnabled = true
                    // Only the password is cleared on failure, so the user can retry without
                    // retyping the username.
                    etPass.setText("")
                    tvMsg.setTextColor(Color.parseColor("#ff6b6b"))
                    tvMsg.text = r.msg
                }
            }
        }.start()
    }

    /**
     * Called both from the early exit in `onCreate` and after a successful verification.
     */
    private fun finishUnlocked() {
        Lock.unlock()
        Lock.loginShowing = false
        // If we were opened to confirm an on-device stop, stop the service now.
        if (intent?.getBooleanExtra(EXTRA_STOP, false) == true) {
            startService(Intent(this, GatewayService::class.java)
                .setAction(GatewayService.ACTION_STOP))
        }
        finish()
        // Passing 0 for both animations closes the screen with no transition.
        overridePendingTransition(0, 0)
    }

    override fun onDestroy() {
        // Covers the case where the screen is closed without going through `finishUnlocked`.
        Lock.loginShowing = false
        super.onDestroy()
    }

    companion object {
        const val EXTRA_STOP = "stop_service"
    }
}
