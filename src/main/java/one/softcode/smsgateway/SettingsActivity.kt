/*
 * Runs the gateway's settings screen, tying each control to a value kept in Store and writing
 * every change back at once. onCreate loads the stored values into the widgets, then attaches
 * listeners that persist edits and start the lock, SMS-limit, accessibility, battery and Firebase
 * actions. refresh rebuilds the status texts from live system state, and refreshLock does the same
 * for the lock section. Both run after any action that changes what they show, and refresh also
 * runs on every resume.
 */
package one.softcode.smsgateway

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import one.softcode.smsgateway.databinding.ActivitySettingsBinding

/**
 * Extends GuardedActivity, so the screen sits behind the same guard as the other guarded screens.
 */
class SettingsActivity : GuardedActivity() {

    private lateinit var b: ActivitySettingsBinding
    private lateinit var store: Store

    /**
     * This is created in a property initializer, so the launcher is registered before the activity
     * starts, as the Activity Result API requires; a denial only shows a toast and leaves inbound
     * enabled in the store.
     */
    private val recvPerm = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) Toast.makeText(this, "Bez dozvole za primanje SMS-a komande ne rade.", Toast.LENGTH_LONG).show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(b.root)
        store = Store.get(this)

        b.cbAutoStart.isChecked = store.autoStart
        // isChecked is set before the listener is attached, so loading the stored value does not
        // fire a write back to the store.
        b.cbAutoStart.setOnCheckedChangeListener { _, v -> store.autoStart = v }

        b.cbDelivery.isChecked = store.deliveryReports
        b.cbDelivery.setOnCheckedChangeListener { _, v -> store.deliveryReports = v }

        b.cbLock.isChecked = store.lockEnabled
        // refreshLock has to run here because the timeout and lock-now buttons are enabled only
        // while the lock is on.
        b.cbLock.setOnCheckedChangeListener { _, v -> store.lockEnabled = v; refreshLock() }
        b.btnLockTimeout.setOnClickListener {
            val opts = intArrayOf(1, 5, 15, 60, 0)
            val cur = store.lockTimeoutMin
            // Cycles through the options on each tap. For example, 15 is at index 2, so the next
            // value is 60, and 0 at index 4 wraps to index 0, giving 1. A stored value not in the
            // list gives indexOf -1, which also lands on index 0.
            val next = opts[(opts.indexOf(cur) + 1).let { i -> if (i in opts.indices) i else 0 } % opts.size]
            store.lockTimeoutMin = next
            refreshLock()
        }
        b.btnLockNow.setOnClickListener {
            Lock.lockNow()
            // CLEAR_TOP brings an existing MainActivity to the front and closes the activities
            // above it, this one included.
            startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        }
        refreshLock()

        b.cbInbound.isChecked = store.inboundEnabled
        b.cbInbound.setOnCheckedChangeListener { _, v ->
            store.inboundEnabled = v
            // The permission is asked for only when turning inbound on and only if RECEIVE_SMS is
            // not yet granted; turning it off never prompts.
            if (v && ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
                recvPerm.launch(Manifest.permission.RECEIVE_SMS)
            }
        }

        b.etRate.setText(store.rateLimit.toString())
        // Komanda za dodjelu dozvole ovoj aplikaciji sa računara.
        b.tvAdb.text = "adb shell pm grant one.softcode.smsgateway android.permission.WRITE_SECURE_SETTINGS"
        b.btnSaveRate.setOnClickListener {
            // toIntOrNull returns null for empty, non-numeric or overflowing text, so only whole
            // numbers from 0 up reach the store.
            val v = b.etRate.text.toString().toIntOrNull()
            if (v == null || v < 0) toast("Unesi broj 0 ili veći.")
            else { store.rateLimit = v; toast("Sačuvano") }
        }
        b.btnAdbGuide.setOnClickListener { startActivity(Intent(this, AdbGrantActivity::class.java)) }

        b.btnLimitApply.setOnClickListener { applyLimit() }
        b.btnLimitRestore.setOnClickListener {
            toast(if (SmsLimit.restore(this)) "Vraćen podrazumijevani Android limit."
                  else "Nije uspjelo (nema dozvole WRITE_SECURE_SETTINGS).")
            refresh()
        }
        b.btnAccessibility.setOnClickListener { startActivity(Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS)) }
        b.btnBattery.setOnClickListener { requestBatteryExemption() }

        b.btnFcmReset.setOnClickListener {
            FcmHelper.reset(this)
            // Poništi push podatke i način rada svih veza.
            for (c in store.list()) store.update(c.id) { it.pushAvailable = false; it.pushToken = ""; it.mode = Store.MODE_POLL }
            toast("Firebase konfiguracija je obrisana. Zatvori i ponovo otvori aplikaciju pa otvori vezu da se ponovo učita.")
            refresh()
        }
    }

    /**
     * Permissions and the accessibility service can change in other screens, so the status texts
     * are rebuilt each time this screen returns.
     */
    override fun onResume() { super.onResume(); refresh() }

    private fun refreshLock() {
        val min = store.lockTimeoutMin
        // Turns minutes into a label with integer division: 60 gives "1 h", 5 gives "5 min", and 0
        // means lock only on demand.
        val t = if (min == 0) "samo ručno" else (if (min >= 60) "${min / 60} h" else "$min min")
        b.btnLockTimeout.text = "Automatsko zaključavanje: $t u pozadini"
        b.btnLockTimeout.isEnabled = store.lockEnabled
        b.btnLockNow.isEnabled = store.lockEnabled
        b.tvLockInfo.text = if (store.lockEnabled) {
            "Prijava: korisnik tenanta sa servera." +
                (if (store.lockUser.isNotEmpty()) " Zadnji: ${store.lockUser}." else "") +
                " Bez interneta radi do ${Lock.OFFLINE_DAYS} dana od zadnje provjere. SMS servis u pozadini radi bez prijave."
        } else "Zaštita je isključena – svako ko otvori telefon može mijenjati veze."
    }

    private fun applyLimit() {
        // Checking for the permission first tells a missing grant apart from a system that rejects
        // the change.
        if (!SmsLimit.canWrite(this)) {
            toast("Nedostaje dozvola. Koristi „Vođeni postupak“ ili komandu sa računara (iznad), pa pokušaj ponovo.")
            return
        }
        if (SmsLimit.unlock(this)) {
            // After a successful unlock the stored rate limit and the text field are both set to
            // 0, so the two stay in step.
            store.rateLimit = 0
            b.etRate.setText("0")
            toast("Limit je uklonjen. Provjeri u praksi da se dijalog više ne pojavljuje.")
        } else {
            toast("Sistem nije prihvatio izmjenu (zavisi od proizvođača). Koristi ograničenje brzine ili automatsku potvrdu.")
        }
        refresh()
    }

    private fun refresh() {
        val canWrite = SmsLimit.canWrite(this)
        val current = SmsLimit.currentMax(this)
        b.tvLimitStatus.text = buildString {
            append("Trenutni Android prag: $current SMS / 30 min")
            if (SmsLimit.isUnlocked(this@SettingsActivity)) append(" (uklonjen ✔)")
            append("\nDozvola WRITE_SECURE_SETTINGS: ")
            append(if (canWrite) "odobrena ✔" else "nije odobrena")
        }
        b.btnLimitApply.isEnabled = canWrite
        b.btnLimitRestore.isEnabled = canWrite

        // This secure setting is a list of component names. The service counts as enabled if
        // either its full class name or its short ".SmsConfirmService" form appears after the
        // package name; a null value counts as disabled.
        val en = android.provider.Settings.Secure.getString(contentResolver, "enabled_accessibility_services")
        val accEnabled = en?.contains("$packageName/${SmsConfirmService::class.java.name}") == true ||
                en?.contains("$packageName/.SmsConfirmService") == true
        b.tvAccStatus.text = if (accEnabled) "Servis pristupačnosti je uključen ✔" else "Servis pristupačnosti nije uključen"

        val cfgPresent = store.fcmConfig.isNotBlank()
        // Gives three states: no config received, config present and Firebase ready, or config
        // present but not yet initialized.
        b.tvFcm.text = if (!cfgPresent) "Firebase konfiguracija još nije primljena (stiže od servera pri uparivanju, ako server ima FCM)."
            else if (FcmHelper.isReady(this)) "Firebase je inicijalizovan ✔"
            else "Konfiguracija postoji, ali Firebase nije inicijalizovan – restartuj aplikaciju."
    }

    private fun requestBatteryExemption() {
        try {
            // The direct request needs a "package:" URI. If no activity can handle it, the general
            // battery-optimization list opens instead, and if that also fails, a toast with manual
            // steps is shown.
            startActivity(Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:$packageName")))
        } catch (e: Exception) {
            try { startActivity(Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) }
            catch (e2: Exception) { toast("Otvori Podešavanja › Baterija i isključi optimizaciju za ovu aplikaciju.") }
        }
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_LONG).show()
}
