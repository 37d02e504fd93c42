/*
 * Robolectric tests of the 100 push-up training and the 300 a day challenge. Push-ups are entered
 * by taps or proximity events, and time moves only when pass advances the main looper, so rest and
 * countdown lengths can be bracketed to the second. The setup records every MediaPlayer created
 * and adds a proximity sensor with range 5. Tests destroy the activity, check that each player
 * reached END, and read the single saved session from getAllSaved.
 */
package liem.namchin.push_upsprofive

import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.MediaPlayer
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.SeekBar
import java.time.Duration
import liem.namchin.push_upsprofive.db.Post
import liem.namchin.push_upsprofive.db.ViewModelMain
import liem.namchin.push_upsprofive.refs.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class WorkoutTest {
    private val sensors get() = app.getSystemService(SensorManager::class.java)
    private lateinit var proximity: Sensor
    private val players = ArrayList<MediaPlayer>()

    @Before
    fun device() {
        // Every data source gets default media info, so setting a source on a shadow player does
        // not fail.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY)
        shadowOf(proximity).setMaximumRange(5f)
        shadowOf(sensors).addSensor(proximity)
    }

    /**
     * A player reaches END only after release, so this checks that every recorded player was
     * released.
     */
    private fun allReleased() = players.all { shadowOf(it).state == ShadowMediaPlayer.State.END }

    private fun pass(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun near(near: Boolean) {
        // A value of 0 reads as near, and the sensor's maximum range of 5 reads as far.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, floatArrayOf(if (near) 0f else 5f)).build())
        idle()
    }

    private fun taps(activity: android.app.Activity, count: Int) = repeat(count) { click(activity, "Tap for a push-up") }

    private fun openTraining() = build<MainTraining100Activity>(Intent(app, MainTraining100Activity::class.java)).setup()

    private fun onlySavedNote(): String {
        val saved = ViewModelMain(app).getAllSaved().until { it?.isNotEmpty() == true }!!
        assertEquals(1, saved.size)
        return saved[0].note
    }

    @Test
    fun dayOneRunsFiveSetsWithRestsThenMovesToDayTwo() {
        storePlan()
        // A record of 3 lets the largest set, 4, become the new record.
        AppPreferences.personalRecord = 3
        val home = launchHome(keep = true).get()
        click(home, "100 Push-ups")
        val controller = build<MainTraining100Activity>(started(home)).setup()
        val training = controller.get()
        assertEquals("2 3 4 3 2", listOf(R.id.one, R.id.two, R.id.three, R.id.four, R.id.five).joinToString(" ") { text(training, it) })
        // A countdown with a colon runs first; after 6 seconds, the first set shows its 2
        // push-ups.
        assertTrue(text(training, R.id.reps).contains(":"))
        pass(6)
        assertEquals("2\nPUSH-UPS\nTO GO", text(training, R.id.reps))
        taps(training, 1)
        // A near event after one tap leaves 12 of 14, so the proximity sensor counts as well;
        // ending the set starts a rest with its skip button.
        near(true)
        assertEquals("12\nPUSH UPS TO GO", text(training, R.id.left))
        assertEquals(View.VISIBLE, training.findViewById<View>(R.id.skipPause).visibility)
        near(false)
        taps(training, 1)
        // The rest between sets is still running at 59 seconds and is over by 61.
        pass(59)
        assertTrue(text(training, R.id.reps).contains(":"))
        pass(2)
        assertEquals("3\nPUSH-UPS\nTO GO", text(training, R.id.reps))
        near(true)
        taps(training, 1)
        assertEquals("2\nPUSH-UPS\nTO GO", text(training, R.id.reps))
        near(false)
        taps(training, 2)
        // Each remaining set skips the rest, lets 7 seconds cover the countdown, then taps its
        // planned count.
        for (reps in listOf(4, 3, 2)) {
            click(training, "Skip rest")
            pass(7)
            taps(training, reps)
        }
        assertEquals("4\nMAX RECORD", text(training, R.id.maxInfo))
        // After all five sets a dialog reports completion; going on counts further push-ups as
        // overall done, 3 here and 15 in all.
        assertEquals("Completed", dialogTitle())
        press(BUTTON_POSITIVE)
        taps(training, 1)
        assertEquals("3\nPUSH-UPS\nOVERALL DONE", text(training, R.id.reps))
        assertEquals("15\nOVERALL DONE", text(training, R.id.left))

        click(training, "Ok, I'm done.")
        idleUntil { training.isFinishing }
        controller.pause().stop().destroy()
        assertTrue(players.isNotEmpty() && allReleased())
        // Day 1's sets 3+4+4+3+2 become current and sum to 16, while the note keeps day one's
        // planned sets and 15 of 14.
        assertEquals(1, AppPreferences.progressTrainDay)
        assertEquals("3 - 4 - 4 - 3 - 2", AppPreferences.setsTrain)
        assertEquals(16, AppPreferences.totalTrainOneSets)
        assertTrue(onlySavedNote().startsWith("2 - 3 - 4 - 3 - 2\nTotal done: 15/14 - 00:0"))
    }

    @Test
    fun leavingMidwayAsksAndKeepsOnlySessionsWithPushUps() {
        freshDatabase()
        // The plan total is set directly because no plan is stored here; it appears as the 14 in
        // the note.
        AppPreferences.totalTrainOneSets = 14
        val empty = openTraining()
        // The first session is left with no push-ups and confirmed; onlySavedNote later finds a
        // single session, so it left nothing behind.
        empty.get().onBackPressed()
        press(BUTTON_POSITIVE)
        assertTrue(empty.get().isFinishing)
        empty.pause().stop().destroy()
        val started = openTraining()
        pass(6)
        taps(started.get(), 1)
        started.get().onBackPressed()
        assertEquals("Exit?", dialogTitle())
        // The neutral button keeps the screen open; destroying it afterwards still saves the one
        // push-up.
        press(BUTTON_NEUTRAL)
        assertFalse(started.get().isFinishing)
        started.pause().stop().destroy()
        assertTrue(onlySavedNote().startsWith("2 - 3 - 4 - 3 - 2\nTotal done: 1/14 - 00:00:"))
    }

    @Test
    fun lastDayRestsLongestEndsWithoutANextDayAndVolumeKeysStayInRange() {
        freshDatabase()
        // One push-up per set keeps the run short; finishing from 53 brings the count to 54, where
        // it stays.
        AppPreferences.progressTrainDay = 53
        AppPreferences.setsTrain = "1 - 1 - 1 - 1 - 1"
        val training = openTraining().get()
        pass(6)
        taps(training, 1)
        // This day's rest is still running at 239 seconds and is over by 241.
        pass(239)
        assertTrue(text(training, R.id.reps).contains(":"))
        pass(2)
        repeat(3) {
            taps(training, 1)
            click(training, "Skip rest")
            pass(7)
        }
        taps(training, 1)
        press(BUTTON_POSITIVE)
        click(training, "Ok, I'm done.")
        idleUntil { training.isFinishing }
        onlySavedNote()
        // Another write to the table makes the next-day query answer again; the plan stays at 54.
        ViewModelMain(app).insertPost(Post(0, 0, 0, 0, 0, 0, 0, 0, 30, 0, "", ""))
        ViewModelMain(app).getAllSaved().until { it?.size == 2 }
        // Gives Room's background delivery time to reach the main looper before the count is read.
        Thread.sleep(100)
        idle()
        assertEquals(54, AppPreferences.progressTrainDay)
        val home = launchHome(keep = true).get()
        assertEquals("COMPLETED 54/54", text(home, R.id.progressDate))
        // With the plan complete, the home screen shows 54/54 and no next training.
        assertEquals("", text(home, R.id.infoTrain))
        // 75 seconds is 1 min 15 s, and 3725 is 3600 + 120 + 5, that is one hour, two minutes and
        // five seconds.
        assertEquals("01:15", training.longToMinutes(75))
        assertEquals("01:02:05", training.longToMinutes2(3725))

        // Volume keys show the seek bar and clamp the stored volume: six presses up stop at 10,
        // and twelve presses down stop at 0.
        repeat(6) { training.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null) }
        val seekBar = training.findViewById<SeekBar>(R.id.seekBar)
        assertEquals(View.VISIBLE, seekBar.visibility)
        assertEquals(10, AppPreferences.volume)
        repeat(12) { training.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null) }
        assertEquals(0, AppPreferences.volume)
        assertEquals(0, seekBar.progress)
    }

    @Test
    fun challengeCountsToThreeHundredAndCreditsTheDayOnce() {
        val home = launchHome().get()
        // With 291 already done today, 300 − 291 = 9 push-ups are left, as the screen shows after
        // the countdown.
        AppPreferences.devilPushupsTodayLeft = 291
        click(home, "300 a day")
        click(home, "300 a day")
        val controller = build<MainDevilMayCryChallengeActivity>(started(home)).setup()
        val challenge = controller.get()
        assertEquals("DAY\n1", text(challenge, R.id.left))
        challenge.onBackPressed()
        assertEquals("Exit?", dialogTitle())
        press(BUTTON_NEUTRAL)
        pass(6)
        assertEquals("9\nPUSH UPS TO GO", text(challenge, R.id.reps))
        taps(challenge, 3)
        assertEquals("3/100", text(challenge, R.id.countSet))
        click(challenge, "REST")
        assertEquals("3", text(challenge, R.id.one))
        // Taps during a rest are not counted and the screen asks to skip the rest instead; the
        // final total is 3 + 5 + 1 = 9.
        taps(challenge, 2)
        assertTrue(text(challenge, R.id.reps).contains("CLICK SKIP REST"))
        click(challenge, "SKIP REST")
        pass(7)
        taps(challenge, 5)
        click(challenge, "REST")
        assertEquals("3 - 5", text(challenge, R.id.one))
        click(challenge, "SKIP REST")
        pass(7)
        taps(challenge, 1)
        assertEquals("300\nPUSH UPS DONE", text(challenge, R.id.reps))
        // Repeated pause and resume after reaching 300 credit the day only once, so progressDevil
        // stays 1.
        controller.pause().resume().pause().resume()
        assertEquals(1, AppPreferences.progressDevil)
        assertTrue(AppPreferences.isSavedDevil)

        // Once the challenge is done, back leaves without the exit dialog.
        challenge.onBackPressed()
        assertTrue(challenge.isFinishing)
        controller.pause().stop().destroy()
        assertTrue(players.isNotEmpty() && allReleased())
        val saved = ViewModelMain(app).getAllSaved().until { it?.size == 1 }!![0]
        // The session is stored with day 300 + 1, the same offset that labels day 305 as challenge
        // day 5 in the history.
        assertEquals(301, saved.day)
        assertTrue(saved.note.startsWith("3 - 5 - 1\nTotal done: 9/300 - 00:00:"))
    }
}
