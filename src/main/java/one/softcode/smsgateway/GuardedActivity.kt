package one.softcode.smsgateway

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

/**
 * Bazna Activity koja sprovodi app lock. Na svaki ulazak proverava stanje,
 * a korisnika dokle god je zaključan šalje na [LoginActivity].
 */
open class GuardedActivity : AppCompatActivity() {

    override fun onStart() {
        super.onStart()
        // Must run before the unlocked check, because returning from background may relock here.
        Lock.onActivityStart(this)
        if (Lock.required(this) && !Lock.unlocked && !Lock.loginShowing) {
            // Set before starting Login so repeated onStart calls don't stack screens.
            Lock.loginShowing = true
            startActivity(Intent(this, LoginActivity::class.java))
            // Bez animacije.
            overridePendingTransition(0, 0)
        }
    }

    override fun onStop() {
        super.onStop()
        Lock.onActivityStop()
    }
}
