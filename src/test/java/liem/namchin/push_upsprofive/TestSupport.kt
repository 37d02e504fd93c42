package liem.namchin.push_upsprofive

import android.app.Activity
import android.os.Looper
import liem.namchin.push_upsprofive.db.PostsDatabase
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts the manifest's launcher activity from the launch intent, as the home screen does. */
fun launchHome(): ActivityController<out Activity> {
    PostsDatabase.destroyInstance()
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent.component!!.className) as Class<Activity>
    return Robolectric.buildActivity(type, intent).setup()
}

/** Runs the main looper until Room's background work has been delivered and [done] holds. */
fun idleUntil(done: () -> Boolean) {
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
    throw AssertionError("condition not reached")
}
