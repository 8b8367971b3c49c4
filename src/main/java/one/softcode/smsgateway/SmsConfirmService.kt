package one.softcode.smsgateway

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

/**
 * Automatska potvrda: kad sistem (com.android.phone) pita da li dozvoliti slanje velikog broja
 * SMS-ova, označi „zapamti izbor“ ako postoji i pritisni dugme za dozvolu.
 */
class SmsConfirmService : AccessibilityService() {

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        if (event.packageName?.toString() != "com.android.phone") return
        val nodes = mutableListOf<AccessibilityNodeInfo>()
        collect(rootInActiveWindow ?: return, nodes)
        if (nodes.none { it.text?.contains("SMS", ignoreCase = true) == true }) return
        val allow = nodes.firstOrNull { it.viewIdResourceName == "android:id/button1" } ?: return
        nodes.filter { it.className == "android.widget.CheckBox" && !it.isChecked }
            .forEach { it.performAction(AccessibilityNodeInfo.ACTION_CLICK) }
        allow.performAction(AccessibilityNodeInfo.ACTION_CLICK)
        AppLog.add("Automatski dozvoljeno slanje SMS-ova")
    }

    private fun collect(n: AccessibilityNodeInfo, out: MutableList<AccessibilityNodeInfo>) {
        out.add(n)
        for (i in 0 until n.childCount) n.getChild(i)?.let { collect(it, out) }
    }

    override fun onInterrupt() {}
}
