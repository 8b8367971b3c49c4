/*
 * The app's start on this machine: Robolectric stands for the phone, opens MainActivity (the
 * launcher screen) and this prints what the screen shows. Not part of the test run:
 *   mvn -q test -Dtest=StartApp
 */
package one.softcode.smsgateway

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test fun start() {
        TestEnv.setUp()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("== ${a.title}")
        print(a.window.decorView)
    }

    private fun print(v: View) {
        if (v.visibility != View.VISIBLE) return
        if (v is TextView && v.text.isNotEmpty()) println("[${v.javaClass.simpleName}] ${v.text}")
        if (v is ViewGroup) for (i in 0 until v.childCount) print(v.getChildAt(i))
    }
}
