/*
 * Initializes AppPreferences with the application context when the process starts.
 */
package liem.namchin.push_upsprofive.refs

import android.app.Application

class SharedInKotlinApp : Application() {
    override fun onCreate() {
        super.onCreate()
        AppPreferences.init(this)
    }
}
