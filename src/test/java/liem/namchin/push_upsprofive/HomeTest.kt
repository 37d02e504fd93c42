/*
 * Robolectric tests of the home screen and the screens it opens, driven through the shared
 * helpers. launchHome starts the launcher activity on a fresh database unless keep is set, click
 * and press tap views and dialog buttons, started reads the intent an activity launched, and
 * idleUntil waits for Room data to reach a list. Steps pass state through AppPreferences and the
 * posts table: tests write preferences directly, then pause and resume the home screen so it reads
 * them again.
 */
package liem.namchin.push_upsprofive

import android.arch.lifecycle.ViewModelProviders
import android.content.ComponentName
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.IntentFilter
import android.widget.TextView
import java.util.Calendar
import liem.namchin.push_upsprofive.db.Post
import liem.namchin.push_upsprofive.db.ViewModelMain
import liem.namchin.push_upsprofive.refs.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), used to date posts and the last training
     * back.
     */
    private val day = 86400000L

    @Test
    fun firstRunStoresThePlanAndShowsDayOne() {
        val home = launchHome()
        // With firstTime still 0, the home screen starts the welcome screen on launch.
        val welcome = open<Main2WelcomeActivity>(started(home.get()))
        click(welcome, "Choose your training day")
        assertTrue(welcome.isFinishing)
        // The screen is only created, not started, so the plan is not listed yet; the first Close
        // is refused with a toast and the screen stays open.
        val select = build<Main3SelectTrainingDayActivity>(started(welcome)).create()
        click(select.get(), "Close")
        assertFalse(select.get().isFinishing)
        assertEquals("Choose your training day", ShadowToast.getTextOfLatestToast())
        select.start().resume().visible()
        // Starting and resuming the screen lets it store and list the 54-day plan.
        idleUntil { rows(select.get()) == 54 }
        click(select.get(), "Close")
        assertTrue(select.get().isFinishing)
        // Closing the selection once the plan is listed finishes it and moves firstTime from 1 to
        // 2.
        assertEquals(2, AppPreferences.firstTime)
        // Pause and resume make the home screen read the new plan. Day one's sets 2+3+4+3+2 total
        // 14.
        home.pause().resume()
        assertEquals("Next training: TODAY\nSets: 2 - 3 - 4 - 3 - 2\nTotal: 14", text(home.get(), R.id.infoTrain))
        assertEquals("0/54", text(home.get(), R.id.progressDate))
        assertEquals("Push-ups to go\n5714", text(home.get(), R.id.textDateEnd3))
    }

    @Test
    fun tappedDayBecomesCurrentAndLateDaysAskForPremium() {
        val select = storePlan().get()
        // Tapping row 4 makes day 4 current, and its sets 7+6+6+5+3 give the total of 27 shown at
        // home.
        row(select, 4).performClick()
        idle()
        assertEquals(4, AppPreferences.progressTrainDay)
        assertEquals("7 - 6 - 6 - 5 - 3 ", row(select, 4).findViewById<TextView>(R.id.text2).text.toString())
        val home = launchHome(keep = true)
        assertEquals("Next training: TODAY\nSets: 7 - 6 - 6 - 5 - 3\nTotal: 27", text(home.get(), R.id.infoTrain))

        home.get().onMenuItemClick(RoboMenuItem(R.id.select_training))
        val fromMenu = open<Main3SelectTrainingDayActivity>(started(home.get()))
        idleUntil { rows(fromMenu) == 54 }
        // Row 19 is gated: the premium dialog's positive button opens AboutActivity and the
        // current day stays 4.
        row(fromMenu, 19).performClick()
        assertEquals("Upgrade Premium?", dialogTitle())
        press(BUTTON_POSITIVE)
        assertEquals(AboutActivity::class.java.name, started(fromMenu).component!!.className)
        assertEquals(4, AppPreferences.progressTrainDay)
    }

    @Test
    fun buttonsSwitchTheViewThenOpenTheWorkoutBehindTheGates() {
        val home = launchHome().get()
        // Launch already queued the welcome screen, so the queue is cleared for started and for
        // the null checks below.
        shadowOf(home).clearNextStartedActivities()
        // The first tap on a program button only switches the view; a second tap on the same
        // button opens it.
        click(home, "300 a day")
        assertEquals("DEVIL MAY CRY Challenge", text(home, R.id.nameP))
        assertEquals("0/3000", text(home, R.id.progressDate))
        assertNull(shadowOf(home).nextStartedActivity)
        click(home, "300 a day")
        assertEquals(MainDevilMayCryChallengeActivity::class.java.name, started(home).component!!.className)
        // With progressDevil at 7, the challenge asks for premium instead of opening.
        AppPreferences.progressDevil = 7
        click(home, "300 a day")
        assertEquals("Upgrade Premium?", dialogTitle())
        assertNull(shadowOf(home).nextStartedActivity)

        click(home, "100 Push-ups")
        assertEquals("100 PUSH-UPS TRAINING", text(home, R.id.nameP))
        // Day 24 still opens the training and day 25 asks for premium. The view is already
        // switched, so one tap each is enough.
        AppPreferences.progressTrainDay = 24
        click(home, "100 Push-ups")
        assertEquals(MainTraining100Activity::class.java.name, started(home).component!!.className)
        AppPreferences.progressTrainDay = 25
        click(home, "100 Push-ups")
        press(BUTTON_POSITIVE)
        assertEquals(AboutActivity::class.java.name, started(home).component!!.className)
    }

    @Test
    fun historyListsNewestFirstByDateAndDeletesOnLongPress() {
        val home = launchHome().get()
        val model = ViewModelProviders.of(home).get(ViewModelMain::class.java)
        val now = System.currentTimeMillis()
        // Posts are inserted out of order (three days back, now, one day back), and the list shows
        // them newest first.
        model.insertPost(Post(0, 0, 0, 0, 0, 0, 0, 5, 30, now - 3 * day, "2 - 3\nTotal done: 5/14 - 00:01:00", ""))
        model.insertPost(Post(0, 0, 0, 0, 0, 0, 0, 3, 30, now, "4 - 3 - 5\nTotal done: 12/20 - 00:09:00", ""))
        model.insertPost(Post(0, 0, 0, 0, 0, 0, 0, 305, 30, now - day, "30 - 20\nTotal done: 50/50 - 00:20:00", ""))
        idleUntil { rows(home) == 3 }
        val labels = (0..2).map { row(home, it).findViewById<TextView>(R.id.text1).text.toString() }
        assertEquals("TODAY\n" + Tools.getStringDate(now, "HH:mm"), labels[0])
        assertEquals("YESTERDAY\n" + Tools.getStringDate(now - day, "HH:mm"), labels[1])
        assertEquals(Tools.getStringDate(now - 3 * day, "dd/MM/yy\nHH:mm"), labels[2])
        // Day 3 is labelled a 100 Training day, while the day of 305 in the next row shows as DMC
        // Challenge Day 5.
        assertEquals("100 Training - Day 3\n4 - 3 - 5\nTotal done: 12/20 - 00:09:00", row(home, 0).findViewById<TextView>(R.id.text2).text.toString())
        assertEquals("DMC Challenge - Day 5\n30 - 20\nTotal done: 50/50 - 00:20:00", row(home, 1).findViewById<TextView>(R.id.text2).text.toString())

        // Long-pressing the challenge post and confirming leaves two rows, with the post from
        // three days back now second.
        row(home, 1).performLongClick()
        press(BUTTON_POSITIVE)
        idleUntil { rows(home) == 2 }
        assertEquals("100 Training - Day 5", row(home, 1).findViewById<TextView>(R.id.text2).text.lines()[0])
    }

    @Test
    fun settingsMenuItemsOpenTheirScreensAndLinks() {
        val home = launchHome().get()
        shadowOf(home).clearNextStartedActivities()
        click(home, "Menu")
        assertEquals(6, ShadowPopupMenu.getLatestPopupMenu().menu.size())
        val opens = mapOf(R.id.about to AboutActivity::class.java, R.id.help to HelpActivity::class.java,
            R.id.select_training to Main3SelectTrainingDayActivity::class.java)
        // Each of these items is reported as handled and starts its own screen.
        for ((item, screen) in opens) {
            assertTrue(home.onMenuItemClick(RoboMenuItem(item)))
            assertEquals(screen.name, started(home).component!!.className)
        }
        assertEquals(3, AppPreferences.firstTime)

        // Feedback first asks for confirmation; its positive button starts a chooser wrapping a
        // SEND mail intent.
        home.onMenuItemClick(RoboMenuItem(R.id.feedback))
        press(BUTTON_POSITIVE)
        val chooser = started(home)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])

        // Rate tries the market scheme first; by default Robolectric records a start even when no
        // activity handles it.
        home.onMenuItemClick(RoboMenuItem(R.id.rate))
        assertEquals("market://details?id=liem.namchin.push_upsprofive", started(home).dataString)
        // no store app: the market link has no handler and the web link opens in a browser
        shadowOf(app).checkActivities(true)
        val browser = ComponentName("browser", "browser.Web")
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        shadowOf(app.packageManager).addIntentFilterForActivity(browser,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        home.onMenuItemClick(RoboMenuItem(R.id.rate))
        assertEquals("https://play.google.com/store/apps/details?id=liem.namchin.push_upsprofive", started(home).dataString)
        // More also opens an https page, which the same browser filter resolves.
        home.onMenuItemClick(RoboMenuItem(R.id.more))
        assertEquals("https://play.google.com/store/apps/developer?id=ExamplePublisher", started(home).dataString)
    }

    @Test
    fun newDateClearsDailyCountersAndNextTrainingFollowsLastDate() {
        // An old stored date makes launch treat today as a new day, which clears todayDone, the
        // challenge count shown and isSavedDevil.
        AppPreferences.today = "01/01/2000"
        AppPreferences.todayDone = 40
        AppPreferences.devilPushupsTodayLeft = 120
        AppPreferences.isSavedDevil = true
        // Next training comes two days after the last one: training yesterday gives tomorrow, and
        // training now gives the date two days ahead.
        AppPreferences.lastDayTrainning = System.currentTimeMillis() - day
        val home = launchHome()
        assertEquals("TODAY DONE 0", text(home.get(), R.id.todayDone))
        assertEquals("300\nDEVIL TO GO", text(home.get(), R.id.infoDevil))
        assertFalse(AppPreferences.isSavedDevil)
        assertTrue(text(home.get(), R.id.infoTrain).startsWith("Next training: TOMORROW\n"))

        AppPreferences.lastDayTrainning = System.currentTimeMillis()
        // A count above 300 reads as done, so 310 shows DEVIL DONE.
        AppPreferences.devilPushupsTodayLeft = 310
        home.pause().resume()
        val later = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 2) }.timeInMillis
        assertTrue(text(home.get(), R.id.infoTrain).startsWith("Next training: ${Tools.getStringDate(later, "MMM dd, EEEE")}\n"))
        assertEquals("310\nDEVIL DONE", text(home.get(), R.id.infoDevil))
        // The expected dates are built with Calendar and Tools.getStringDate, so they follow the
        // device's locale and time zone.
        val end = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 108) }.timeInMillis
        assertEquals("Completed by\n" + Tools.getStringDate(end, "MMM dd, yyyy"), text(home.get(), R.id.textDateEnd))

        // left in the background overnight: resuming clears the counters too
        AppPreferences.today = "01/01/2000"
        AppPreferences.todayDone = 40
        home.pause().resume()
        assertEquals("TODAY DONE 0", text(home.get(), R.id.todayDone))
        assertEquals("300\nDEVIL TO GO", text(home.get(), R.id.infoDevil))
    }
}
