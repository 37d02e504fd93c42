package liem.namchin.push_upsprofive

import android.app.Activity
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProvider
import android.content.Intent
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import liem.namchin.push_upsprofive.db.PostDao
import liem.namchin.push_upsprofive.db.PostsDatabase
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

val app get() = RuntimeEnvironment.getApplication()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until Room's background work has been delivered and [done] holds. */
fun idleUntil(done: () -> Boolean) {
    repeat(300) {
        idle()
        if (done()) return
        Thread.sleep(10)
    }
    throw AssertionError("condition not reached")
}

/**
 * Drops the database a test before left behind, and the view model factory that lifecycle keeps
 * for the process with that test's application.
 */
fun freshDatabase() {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
        .apply { isAccessible = true }.set(null, null)
    PostsDatabase.destroyInstance()
    app.deleteDatabase(PostDao.DbFileName)
}

/** Starts the manifest's launcher activity from the launch intent, on a fresh database unless [keep]. */
fun launchHome(keep: Boolean = false): ActivityController<MainActivity> {
    if (!keep) freshDatabase()
    return build<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).setup()
}

/** The intent [from] started last. */
fun started(from: Activity): Intent = shadowOf(from).nextStartedActivity

/** Builds the activity that [intent] names, as the app started it. */
@Suppress("UNCHECKED_CAST")
fun <T : Activity> build(intent: Intent): ActivityController<T> =
    Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent)

fun <T : Activity> open(intent: Intent): T = build<T>(intent).setup().get()

fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

/** Clicks the control that shows [label], through its android:onClick wiring. */
fun click(activity: Activity, label: String) {
    val found = ArrayList<View>()
    activity.window.decorView.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT)
    found.first { it.isClickable }.performClick()
    idle()
}

fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

fun dialogTitle() = dialog().findViewById<TextView>(android.support.v7.appcompat.R.id.alertTitle)!!.text.toString()

fun press(button: Int) {
    dialog().getButton(button).performClick()
    idle()
}

/** The row at [position] of the activity's list, laid out as the screen shows it. */
fun row(activity: Activity, position: Int): View {
    val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 20000)
    return list.findViewHolderForAdapterPosition(position)!!.itemView
}

fun rows(activity: Activity) = activity.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount

/** Opens day selection as the welcome screen does and waits until the 54-day plan is stored. */
fun storePlan(): ActivityController<Main3SelectTrainingDayActivity> {
    freshDatabase()
    val select = build<Main3SelectTrainingDayActivity>(Intent(app, Main3SelectTrainingDayActivity::class.java)).setup()
    idleUntil { rows(select.get()) == 54 }
    return select
}

fun <T> LiveData<T>.until(check: (T?) -> Boolean): T? {
    val observer = Observer<T> { }
    observeForever(observer)
    idleUntil { check(value) }
    removeObserver(observer)
    return value
}
