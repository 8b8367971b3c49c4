/*
 * Pairs the phone with a server using either a typed URL and code or a scanned QR payload.
 * Scanning fills both fields and then takes the same pairing path as the button. Pairing runs on a
 * background thread, saves the connection, calls Lock.unlock, offers push and records whether it
 * is ready. It then returns to the UI thread to report the result and close. Both buttons stay
 * disabled while a request is in flight and are re-enabled only on failure.
 */
package one.softcode.smsgateway

import android.os.Bundle
import android.widget.Toast
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import one.softcode.smsgateway.databinding.ActivityAddBinding
import org.json.JSONObject

/** Dodaje novu vezu: unos URL-a i koda ili skeniranje QR koda. */
class AddConnectionActivity : GuardedActivity() {

    private lateinit var b: ActivityAddBinding
    private lateinit var store: Store

    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity starts; a cancelled scan gives null contents and is ignored.
     */
    private val scanLauncher = registerForActivityResult(ScanContract()) { result ->
        result.contents?.let { onScanned(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityAddBinding.inflate(layoutInflater)
        setContentView(b.root)
        store = Store.get(this)

        b.btnScan.setOnClickListener { launchScan() }
        b.btnPair.setOnClickListener { doPair(b.etUrl.text.toString(), b.etCode.text.toString()) }
    }

    private fun launchScan() {
        val options = ScanOptions()
            .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            .setPrompt("Skeniraj QR kod sa stranice Uređaji")
            .setBeepEnabled(false)
            .setOrientationLocked(false)
            .setCaptureActivity(ScanActivity::class.java)
        scanLauncher.launch(options)
    }

    private fun onScanned(text: String) {
        try {
            // The payload must be a JSON object with string keys "url" and "code"; a parse error
            // or a missing key falls into the catch and shows one generic message.
            val o = JSONObject(text)
            val url = o.getString("url")
            val code = o.getString("code")
            b.etUrl.setText(url)
            b.etCode.setText(code)
            doPair(url, code)
        } catch (e: Exception) {
            toast("Ovo nije QR kod za uparivanje.")
        }
    }

    private fun doPair(url: String, code: String) {
        // Blank input is rejected before setBusy, so the buttons are never left disabled.
        if (url.isBlank() || code.isBlank()) {
            toast("Unesi URL servera i kod za uparivanje."); return
        }
        setBusy(true)
        Thread {
            try {
                val res = Api.pair(url, code, store.getPhoneId())
                // The id of the returned connection is used below to store push availability on
                // the same record.
                val c = store.upsertPaired(res.baseUrl, res.deviceId, res.secret,
                    res.name, res.serverTime, res.pollInterval, res.sendDelayMs)
                Lock.unlock()
                val pushReady = FcmHelper.offer(this, res.fcm)
                store.update(c.id) { it.pushAvailable = pushReady }
                AppLog.add("Uparena veza: ${res.name} (${c.host})")
                runOnUiThread {
                    toast("Uparivanje uspješno." + if (pushReady) " Push je dostupan – izaberi ga u postavkama veze." else "")
                    // The service starts only when the gateway is switched on globally.
                    if (store.serviceEnabled) GatewayService.start(this)
                    finish()
                }
            } catch (e: Exception) {
                // Only the failure path restores the buttons; on success the activity finishes
                // instead.
                runOnUiThread {
                    setBusy(false)
                    toast(e.message ?: "Greška pri uparivanju")
                }
            }
        }.start()
    }

    private fun setBusy(busy: Boolean) {
        b.btnPair.isEnabled = !busy
        b.btnScan.isEnabled = !busy
        b.btnPair.text = if (busy) "Uparivanje…" else "Upari"
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
}
