/*
 * Initializes FcmHelper once when the application process starts.
 */
package one.softcode.smsgateway

import android.app.Application

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        FcmHelper.init(this)
    }
}
