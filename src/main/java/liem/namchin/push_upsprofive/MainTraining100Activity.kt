/*
 * Runs a five-set push-up session: a short opening countdown, then sets and rests in turn, then an
 * open-ended extra-reps phase. Reps come from the proximity sensor or a screen tap and go through
 * addPushup, which updates counters held in AppPreferences and the on-screen labels. One integer,
 * AppPreferences.state, drives the flow: callRest's CountDownTimer runs each rest, nextSetRepare
 * opens sets at odd states 1 to 9, and states above 9 are the extra phase. A session record is
 * saved through ViewModelMain, by askCancel after a full session or by onDestroy for a partial
 * one, and onDestroy puts the music volume back.
 */
package liem.namchin.push_upsprofive

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import java.util.Calendar

import liem.namchin.push_upsprofive.db.Post
import liem.namchin.push_upsprofive.db.PostDao
import liem.namchin.push_upsprofive.db.ViewModelMain
import liem.namchin.push_upsprofive.refs.AppPreferences

class MainTraining100Activity : AppCompatActivity() {
    private var mPlayer: MediaPlayer? = null
    // Set while the screen is paused: a running rest keeps counting, but plays no sound.
    private var isPaused = false
    /**
     * Reps in the current set or extra phase, compared against the personal record; nextSetRepare
     * sets it back to zero at the start of each set.
     */
    var maxRecord = 0
    /**
     * Every rep counted in this session across all sets; a non-zero value is what makes onDestroy
     * save a partial session.
     */
    var pushupsCount = 0
    private var countdown: CountDownTimer? = null

    // System sensor manager instance.
    private lateinit var sensorManager: SensorManager
    // Proximity sensor.
    private var proximitySensor: Sensor? = null

    /**
     * Only created when the device has a proximity sensor, so it may stay uninitialised; onPause
     * and onResume wrap its use in try blocks for that reason.
     */
    private lateinit var proximitySensorListener: SensorEventListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_training100)


        val c = Calendar.getInstance()
        // Start time of the session; askCancel and onDestroy subtract it from the current time to
        // get the duration stored with the saved record.
        AppPreferences.beginworkout = c.timeInMillis

        // The layout draws under the status bar, so the top container gets a margin equal to the
        // status bar height to keep its content visible.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = ContextCompat.getColor(this, R.color.colorTransparent)
        }

        val dimension = findViewById<LinearLayout>(R.id.dimensionTop)
        val lp = dimension.layoutParams as ViewGroup.MarginLayoutParams
        lp.topMargin = getStatusBarHeight()

        val layout = findViewById<LinearLayout>(R.id.root_layout)
        // The root background must be an AnimationDrawable, or this cast throws; its frames fade
        // quickly in and over five seconds out.
        val animationDrawable = layout.background as AnimationDrawable
        animationDrawable.setEnterFadeDuration(10)
        animationDrawable.setExitFadeDuration(5000)
        animationDrawable.start()

        // State 0 is the opening countdown; the first nextSetRepare call moves it to 1, the first
        // set.
        AppPreferences.state = 0

        audio = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The user's music volume is saved here and restored in onDestroy, because the session
        // changes the stream volume globally.
        AppPreferences.systemVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        val maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // Volume is kept on a 0 to 10 scale and mapped onto the stream's range by integer
        // division, e.g. volume 7 with a maximum of 15 gives 7 * 15 / 10 = 10.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, AppPreferences.volume * maxVolume / 10, 0)
        findViewById<SeekBar>(R.id.seekBar).progress = AppPreferences.volume

        findViewById<SeekBar>(R.id.seekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            // The stream volume and the saved setting change only when the drag ends, not on every
            // progress step.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                audio.setStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    seekBar.progress * maxVolume / 10,
                    0
                )
                AppPreferences.volume = seekBar.progress
            }
        })

        // The text before the newline is the number; the span from the newline to the end shrinks
        // the label to 60% size.
        var s = AppPreferences.personalRecord.toString() + "\nMAX RECORD"
        findViewById<TextView>(R.id.maxInfo).text = getSpanText(
            s,
            s.indexOf("\n"),
            s.length,
            0.6f,
            null
        )
        s = AppPreferences.totalTrainOneSets.toString() + "\nPUSH UPS TO GO"

        findViewById<TextView>(R.id.left).text = getSpanText(
            s,
            s.indexOf("\n"),
            s.length,
            0.6f,
            null
        )

        // A trailing separator is appended before splitting, so "a - b - c - d - e" gives six
        // parts, the last one empty, and indexes 0 to 4 hold the five set counts.
        val sets = (AppPreferences.setsTrain + " - ").split(" - ")
        findViewById<TextView>(R.id.one).text = sets[0]
        findViewById<TextView>(R.id.two).text = sets[1]
        findViewById<TextView>(R.id.three).text = sets[2]
        findViewById<TextView>(R.id.four).text = sets[3]
        findViewById<TextView>(R.id.five).text = sets[4]

        // A six-second countdown opens the session; it ends by calling nextSetRepare, which starts
        // the first set.
        callRest(6000)

        // Initiate sensor manager and proximity sensor.
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)

        // Create the listener only if a proximity sensor is available.
        if (proximitySensor != null) {
            proximitySensorListener = object : SensorEventListener {
                override fun onSensorChanged(sensorEvent: SensorEvent) {
                    // A reading at or above the sensor's maximum range means nothing is near; this
                    // only clears isCount, so counting happens on the way down.
                    if (sensorEvent.values[0] >= proximitySensor!!.maximumRange) {
                        // Nothing is nearby.
                        if (isCount) {
                            isCount = false
                        }

                    } else {
                        // Detected something nearby.
                        isCount = true
                        // Each event with something near counts one rep; isCount stays true while
                        // it is near, which makes addPushups ignore taps at that time.
                        addPushup()
                    }
                }

                override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
            }
        }
    }

    /**
     * Applies an optional relative size and an optional colour to the range from start to end; a
     * null argument skips that span.
     */
    private fun getSpanText(
        text: String,
        start: Int,
        end: Int,
        size: Float?,
        color: Int?
    ): CharSequence {
        val spanText = SpannableString(text)
        if (size != null) {
            spanText.setSpan(RelativeSizeSpan(size), start, end, 0)
        }
        if (color != null) {
            spanText.setSpan(ForegroundColorSpan(color), start, end, 0)
        }
        return spanText
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {

        // Volume keys are handled here instead of by the system: the title is swapped for the seek
        // bar and the in-app volume moves one step.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            val tv = findViewById<TextView>(R.id.titleView)
            if (tv.isShown) {
                (findViewById<TextView>(R.id.titleView)).visibility = View.GONE
                (findViewById<SeekBar>(R.id.seekBar)).visibility = View.VISIBLE
            }
            val maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            val currentVolume = AppPreferences.volume
            (findViewById<SeekBar>(R.id.seekBar)).progress = when (keyCode) {
                // The seek bar keeps its progress within its own range, so reading progress back
                // below gives the bounded value even when this step goes past either end.
                KeyEvent.KEYCODE_VOLUME_DOWN -> currentVolume - 1
                else -> currentVolume + 1
            }
            audio.setStreamVolume(
                AudioManager.STREAM_MUSIC,
                findViewById<SeekBar>(R.id.seekBar).progress * maxVolume / 10,
                0
            )
            AppPreferences.volume = findViewById<SeekBar>(R.id.seekBar).progress
            Log.d("volume", AppPreferences.volume.toString())
            // Returning true consumes the key, so the system's own volume change does not also
            // happen.
            return true
        }
        return super.onKeyDown(keyCode, event)
    }


    /**
     * Stops and releases any earlier player before creating a new one, so only one sound plays at
     * a time; nothing plays while the screen is paused.
     */
    internal fun playSound(id: Int) {
        if (isPaused) return
        if (mPlayer != null) {
            if (mPlayer!!.isPlaying) {
                mPlayer!!.stop()
            }
            mPlayer!!.release()
        }
        mPlayer = MediaPlayer.create(this, id)
        mPlayer!!.start()
    }

    private lateinit var audio: AudioManager

    private var isCount = false
    /**
     * Starts a countdown of the given length with one-second ticks; each tick writes "mm:ss" into
     * the reps view, and addPushup reads that colon as a sign that a rest is running.
     */
    private fun callRest(time: Long) {
        countdown = object : CountDownTimer(time, 1000) {

            init {
                // The init block runs while the timer is being built, so the rest sound starts
                // before the first tick.
                playSound(R.raw.rest)
            }

            override fun onTick(millisUntilFinished: Long) {

                // Integer division truncates, so with a 6000 ms timer the first tick near 5999 ms
                // gives 5 and the get-ready sound plays right away.
                val sec = (millisUntilFinished / 1000).toInt()
                findViewById<TextView>(R.id.reps).text =  longToMinutes(sec)
                when (sec) {
                    5  ->  playSound(R.raw.getreadysound)
                    3  ->  playSound(R.raw.a3)
                    2  ->  playSound(R.raw.a2)
                    1  ->  playSound(R.raw.a1)
                    0  ->  playSound(R.raw.go)
                }

                Log.d("volumesound", sec.toString())
            }

            override fun onFinish() {
                nextSetRepare()
            }
        }.start()

    }

    /**
     * Moves the state from a rest to the next set: rest 0 leads to set 1, rest 2 to set 3, and so
     * on up to set 9, each taking its target from the matching set label.
     */
    private fun nextSetRepare() {
        findViewById<Button>(R.id.skipPause).visibility = View.GONE
        AppPreferences.state += 1
        maxRecord = 0

        // Reached only when a rest finishes after the fifth set is done; the extra phase then
        // shows the completion dialog instead of a set.
        if (AppPreferences.state > 9) {
            dialogComplete()
            return

        } else {
            when (AppPreferences.state) {
                1->  {

                    val setReps = findViewById<TextView>(R.id.one).text
                    // The set label is parsed as an integer, so it must hold only digits.
                    AppPreferences.trainPushupsTodayLeft  = setReps.toString().toInt()
                    // The overall remaining count is reset only at the first set; later sets keep
                    // counting it down from there.
                    AppPreferences.currentTotalRepsLeft = AppPreferences.totalTrainOneSets
                    var s = AppPreferences.trainPushupsTodayLeft.toString() + "\nPUSH-UPS\nTO GO"
                    var span = getSpanText(
                        s,
                        s.indexOf("\n"),
                        s.length,
                        0.5f,
                        null
                    )

                    findViewById<TextView>(R.id.reps).text = span

                    findViewById<TextView>(R.id.one).setBackgroundColor(Color.BLUE)
                }
                3 ->  {
                    val setReps = findViewById<TextView>(R.id.two).text
                    AppPreferences.trainPushupsTodayLeft  = setReps.toString().toInt()
                    var s = AppPreferences.trainPushupsTodayLeft.toString() + "\nPUSH-UPS\nTO GO"
                    var span = getSpanText(
                        s,
                        s.indexOf("\n"),
                        s.length,
                        0.5f,
                        null
                    )

                    findViewById<TextView>(R.id.reps).text = span

                    // The pause marker of the rest that just ended is cleared and the set that
                    // starts now is highlighted.
                    findViewById<ImageView>(R.id.pause).setBackgroundColor(Color.TRANSPARENT)
                    findViewById<TextView>(R.id.two).setBackgroundColor(Color.BLUE)
                }
                5 ->  {
                    val setReps = findViewById<TextView>(R.id.three).text
                    AppPreferences.trainPushupsTodayLeft  = setReps.toString().toInt()
                    var s = AppPreferences.trainPushupsTodayLeft.toString() + "\nPUSH-UPS\nTO GO"
                    var span = getSpanText(
                        s,
                        s.indexOf("\n"),
                        s.length,
                        0.5f,
                        null
                    )

                    findViewById<TextView>(R.id.reps).text = span
                    findViewById<ImageView>(R.id.pause2).setBackgroundColor(Color.TRANSPARENT)
                    findViewById<TextView>(R.id.three).setBackgroundColor(Color.BLUE)
                }
                7 ->  {
                    val setReps = findViewById<TextView>(R.id.four).text
                    AppPreferences.trainPushupsTodayLeft  = setReps.toString().toInt()
                    var s = AppPreferences.trainPushupsTodayLeft.toString() + "\nPUSH-UPS\nTO GO"
                    var span = getSpanText(
                        s,
                        s.indexOf("\n"),
                        s.length,
                        0.5f,
                        null
                    )

                    findViewById<TextView>(R.id.reps).text = span
                    findViewById<ImageView>(R.id.pause3).setBackgroundColor(Color.TRANSPARENT)
                    findViewById<TextView>(R.id.four).setBackgroundColor(Color.BLUE)
                }
                9 ->  {
                    val setReps = findViewById<TextView>(R.id.five).text
                    AppPreferences.trainPushupsTodayLeft  = setReps.toString().toInt()
                    var s = AppPreferences.trainPushupsTodayLeft.toString() + "\nPUSH-UPS\nTO GO"
                    var span = getSpanText(
                        s,
                        s.indexOf("\n"),
                        s.length,
                        0.5f,
                        null
                    )

                    findViewById<TextView>(R.id.reps).text = span
                    findViewById<ImageView>(R.id.pause4).setBackgroundColor(Color.TRANSPARENT)
                    findViewById<TextView>(R.id.five).setBackgroundColor(Color.BLUE)
                }
            }
        }

    }

    /**
     * Counts one rep from the sensor or a tap. While a rest countdown shows "mm:ss" nothing is
     * counted. During sets the counters go down; in the extra phase they go up.
     */
    private fun addPushup() {
        val repsView = findViewById<TextView>(R.id.reps)
        val text = repsView.text
        if (text.contains(":")) {
            return
        } else {

            playSound(R.raw.tick_sound)
        }


        // Extra phase: the labels change to "OVERALL DONE" and count up from the values set when
        // state reached 10, e.g. a 50-rep day shows 51 after one extra rep.
        if (AppPreferences.state > 9) {
            pushupsCount += 1
            maxRecord += 1
            if (maxRecord > AppPreferences.personalRecord) {
                AppPreferences.personalRecord = maxRecord
                val s = AppPreferences.personalRecord.toString() + "\nMAX RECORD"
                findViewById<TextView>(R.id.maxInfo).text = getSpanText(
                    s,
                    s.indexOf("\n"),
                    s.length,
                    0.6f,
                    null
                )
            }
            AppPreferences.pushupsDone += 1
            AppPreferences.todayDone += 1
            AppPreferences.currentTotalRepsLeft  += 1

            var s = AppPreferences.currentTotalRepsLeft.toString() + "\nOVERALL DONE"
            findViewById<TextView>(R.id.left).text = getSpanText(
                s,
                s.indexOf("\n"),
                s.length,
                0.6f,
                null
            )

            AppPreferences.trainPushupsTodayLeft += 1

            s = AppPreferences.trainPushupsTodayLeft.toString() + "\nPUSH-UPS\nOVERALL DONE"
            val span = getSpanText(
                s,
                s.indexOf("\n"),
                s.length,
                0.5f,
                null
            )
            findViewById<TextView>(R.id.reps).text = span


        } else {
            // A rep is counted only while the current set still has reps left, so extra presses
            // after the count reaches zero are ignored.
            if (AppPreferences.trainPushupsTodayLeft != 0) {
                pushupsCount += 1
                maxRecord += 1
                if (maxRecord > AppPreferences.personalRecord) {
                    AppPreferences.personalRecord = maxRecord
                    val s = AppPreferences.personalRecord.toString() + "\nMAX RECORD"
                    findViewById<TextView>(R.id.maxInfo).text = getSpanText(
                        s,
                        s.indexOf("\n"),
                        s.length,
                        0.6f,
                        null
                    )
                }
                AppPreferences.pushupsDone += 1
                AppPreferences.todayDone += 1
                AppPreferences.currentTotalRepsLeft  -= 1

                var s = AppPreferences.currentTotalRepsLeft.toString() + "\nPUSH UPS TO GO"
                findViewById<TextView>(R.id.left).text = getSpanText(
                    s,
                    s.indexOf("\n"),
                    s.length,
                    0.6f,
                    null
                )

                AppPreferences.trainPushupsTodayLeft -= 1

                s = AppPreferences.trainPushupsTodayLeft.toString() + "\nPUSH-UPS\nTO GO"
                val span = getSpanText(
                    s,
                    s.indexOf("\n"),
                    s.length,
                    0.5f,
                    null
                )
                findViewById<TextView>(R.id.reps).text = span
            }
        }


        // A finished set moves the state to the next even value: 2, 4, 6 and 8 start a rest, and
        // 10 follows the fifth set.
        if (AppPreferences.trainPushupsTodayLeft == 0) {

            AppPreferences.state++

            when (AppPreferences.state) {
                2 ->  {
                    findViewById<TextView>(R.id.one).setBackgroundColor(Color.TRANSPARENT)
                    findViewById<ImageView>(R.id.pause).setBackgroundColor(Color.BLACK)

                    // Rest length depends on the training day; skipPause is shown so the user can
                    // shorten it to the six-second countdown.
                    callRest(getRestLong())

                    findViewById<Button>(R.id.skipPause).visibility = View.VISIBLE
                }
                4 ->  {
                    findViewById<TextView>(R.id.two).setBackgroundColor(Color.TRANSPARENT)
                    findViewById<ImageView>(R.id.pause2).setBackgroundColor(Color.BLACK)

                    callRest(getRestLong())

                    findViewById<Button>(R.id.skipPause).visibility = View.VISIBLE
                }
                6 ->  {
                    findViewById<TextView>(R.id.three).setBackgroundColor(Color.TRANSPARENT)
                    findViewById<ImageView>(R.id.pause3).setBackgroundColor(Color.BLACK)


                    callRest(getRestLong())

                    findViewById<Button>(R.id.skipPause).visibility = View.VISIBLE
                }
                8 ->  {
                    findViewById<TextView>(R.id.four).setBackgroundColor(Color.TRANSPARENT)
                    findViewById<ImageView>(R.id.pause4).setBackgroundColor(Color.BLACK)

                    callRest(getRestLong())

                    findViewById<Button>(R.id.skipPause).visibility = View.VISIBLE
                }
                10 ->  {
                    // After the fifth set the counters are reset so the extra phase counts up from
                    // the day's total and the fifth set's count, and the finish time is saved.
                    findViewById<Button>(R.id.abort).text = "Ok, I'm done."
                    AppPreferences.currentTotalRepsLeft  = AppPreferences.totalTrainOneSets
                    val setReps = findViewById<TextView>(R.id.five).text
                    AppPreferences.trainPushupsTodayLeft  = setReps.toString().toInt()
                    var s = findViewById<TextView>(R.id.five).text.toString().toInt()
                        .toString() + "\nPUSH-UPS\nTO GO"
                    var span = getSpanText(
                        s,
                        s.indexOf("\n"),
                        s.length,
                        0.5f,
                        null
                    )

                    findViewById<TextView>(R.id.reps).text = span

                    val c = Calendar.getInstance()
                    AppPreferences.lastDayTrainning = c.timeInMillis
                    dialogComplete()
                }
            }
        }
    }


    /**
     * Rest length in milliseconds grows with the one-based training day, e.g. progressTrainDay 12
     * gives day 13, which falls under the day < 16 case for 90 000 ms.
     */
    private fun getRestLong(): Long {
        val day = AppPreferences.progressTrainDay + 1
        return when {
            day < 6 ->  60000
            day < 11 ->  75000
            day < 16 ->  90000
            day < 21 ->  120000
            day < 26 ->  150000
            day < 31 ->  180000
            day < 41 ->  210000
            else ->  240000
        }
    }

    /**
     * Click handler for tapping in a rep; ignored while the proximity sensor reports something
     * near, so one push-up is not counted twice.
     */
    fun addPushups(v: View) {
        if (isCount) {
            return
        }
        addPushup()
    }

    private fun dialogComplete() {


        val builder = AlertDialog.Builder(this)
        builder.setTitle("Completed")
        builder.setCancelable(false)
        builder.setMessage("Congratulations! You have completed the training session.")
        // The dialog cannot be cancelled; OK returns to the extra reps, and leaving through the
        // abort button ("Ok, I'm done.") saves the session.
        builder.setPositiveButton(getString(R.string.ok)) { dialog, id -> }.show()
    }

    /**
     * Cuts the current rest down to a new six-second countdown, which still ends in nextSetRepare;
     * the button is hidden again once the next set starts.
     */
    fun skipPause(v: View) {
        countdown?.cancel()
        callRest(6000)
    }

    override fun onPause() {
        super.onPause()
        // The player is stopped but kept; playSound releases it later and onDestroy releases it at
        // the end.
        isPaused = true
        if (mPlayer != null) {
            if (mPlayer!!.isPlaying) {
                mPlayer!!.stop()
            }
        }
        try {
            sensorManager.unregisterListener(proximitySensorListener)
        } catch (e: Exception) {
        }
    }

    override fun onResume() {
        super.onResume()
        isPaused = false

        // Keeps the screen on for the whole session, since reps are often counted by the sensor
        // with no touch.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        try {
            // The sampling period is in microseconds, so 1000 * 1000 asks for about one reading a
            // second; with no sensor the listener was never initialised and the empty catch
            // absorbs the exception.
            sensorManager.registerListener(
                proximitySensorListener,
                proximitySensor,
                1000 * 1000
            )
        } catch (e: Exception) {
        }
    }

    /**
     * Click handler that switches between the title and the volume seek bar.
     */
    fun volume(view: View) {
        val tv = findViewById<TextView>(R.id.titleView)
        if (tv.isShown) {
            (findViewById<TextView>(R.id.titleView)).visibility = View.GONE
            (findViewById<SeekBar>(R.id.seekBar)).visibility = View.VISIBLE
        } else {
            (findViewById<TextView>(R.id.titleView)).visibility = View.VISIBLE
            (findViewById<SeekBar>(R.id.seekBar)).visibility = View.GONE
        }
    }

    /**
     * Formats seconds as zero-padded "mm:ss", e.g. 75 gives "01:15"; minutes are not limited to
     * 59.
     */
    fun longToMinutes(time: Int): String {
        val min = time / 60
        val sec = time % 60
        return (if (min <= 9) "0$min" else min.toString()) + ":" +
                (if (sec <= 9) "0$sec" else sec.toString())

    }

    /**
     * Formats seconds as "hh:mm:ss", e.g. 3725 gives 1 hour, 2 minutes and 5 seconds, shown as
     * "01:02:05".
     */
    fun longToMinutes2(time: Int): String {

        val hours = time / 3600
        val minutes = (time - hours * 3600) / 60
        val seconds = time - hours * 3600 - minutes * 60

        return (if (hours <= 9) "0$hours" else hours.toString()) + ":" +
                (if (minutes <= 9)
                    "0$minutes" else minutes.toString()) + ":" +
                (if (seconds <= 9) "0$seconds" else seconds.toString())

    }

    private fun getStatusBarHeight(): Int {
        var result = 0
        // Looks up the platform's status bar height; if the resource is missing the margin stays
        // 0.
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId)
        }
        return result
    }
    fun close(view: View) {
        askCancel()
    }
    override fun onBackPressed() {
        askCancel()
    }

    /**
     * After the fifth set (state above 9) the session is saved and the next day is loaded before
     * finishing; before that the user is asked to confirm leaving, and onDestroy saves any partial
     * progress.
     */
    private fun askCancel() {


        if (AppPreferences.state > 9) {
            val viewModel = ViewModelProviders.of(this).get(ViewModelMain::class.java)

            // The record text is the day's sets, then "Total done: done/total" and the session
            // time, e.g. "Total done: 48/50 - 00:12:30".
            viewModel.insertPost(
                Post(
                    0, 0,
                    0, 0,0,
                    0, 0, AppPreferences.progressTrainDay + 1,
                    PostDao.type_user_saved, Calendar.getInstance().timeInMillis, AppPreferences.setsTrain + "\nTotal done: $pushupsCount/" +
                            AppPreferences.totalTrainOneSets + " - " +
                            longToMinutes2(((Calendar.getInstance().timeInMillis - AppPreferences.beginworkout)/1000).toInt()), ""
                )
            )
            // Day numbers stored in the database are one-based and progressTrainDay is zero-based,
            // so +1 is today and +2 is the next day. The activity only finishes once that query
            // answers; it can answer again when the insert above lands later.
            val nextDay = AppPreferences.progressTrainDay + 2
            viewModel.getTraining(nextDay)
                .observe(this, Observer { t ->
                    AppPreferences.isDevil = false
                    if (t != null) {
                        AppPreferences.progressTrainDay = t.day - 1
                        AppPreferences.pushupsTrainTogo = t.total_togo
                        AppPreferences.setsTrain = t.one.toString() + " - " +
                                t.two + " - " + t.three + " - " + t.four +
                                " - " + t.five
                        AppPreferences.totalTrainOneSets = t.total
                    } else AppPreferences.progressTrainDay = nextDay - 1 // Past day 54: home shows the plan completed.
                    Log.d("xxxxxx", t?.day.toString())

                    finish()
                })
            return
        } else {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Exit?")
            builder.setMessage("Do you want to exit?")
            builder.setPositiveButton(getString(R.string.exit)) { dialog, id -> finish() }
            builder.setNeutralButton(getString(R.string.continues)) { dialog, id -> }.show()
        }
    }

    /**
     * The timer is cancelled so its ticks stop touching views after destroy; the saved music
     * volume is restored.
     */
    override fun onDestroy() {
        super.onDestroy()
        countdown?.cancel()
        mPlayer?.release()
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, AppPreferences.systemVolume, 0
        )
        // A partial session is saved only below state 10 and with at least one rep, because
        // askCancel already saved the full ones.
        if (AppPreferences.state < 10 && pushupsCount > 0) {

            val viewModel = ViewModelProviders.of(this).get(ViewModelMain::class.java)

            viewModel.insertPost(Post(0, 0,
                0,0, 0,
                0, 0, AppPreferences.progressTrainDay + 1,
                PostDao.type_user_saved, Calendar.getInstance().timeInMillis,
                AppPreferences.setsTrain + "\nTotal done: " +
                        "$pushupsCount/" +
                        AppPreferences.totalTrainOneSets + " - " +
                        longToMinutes2(((Calendar.getInstance()
                            .timeInMillis - AppPreferences
                            .beginworkout)/1000)
                            .toInt()), "")
            )
        }
    }


}
