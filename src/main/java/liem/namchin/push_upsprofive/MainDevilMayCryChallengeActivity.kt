/*
 * Runs a timed push-up session toward a daily target of 300. It counts reps from the proximity
 * sensor or from taps, runs rest countdowns with spoken cues, and lets the user set the volume
 * with a seek bar or the volume keys. The session opens with a 6 s countdown. When a countdown
 * ends, the screen shows how many push-ups remain. Taps on the rest button switch between a
 * 4-minute rest and a short 6 s countdown. Counters live in AppPreferences: onPause marks the day
 * done once the target is met, and onDestroy restores the system volume and stores the session as
 * a Post.
 */
package liem.namchin.push_upsprofive

import android.arch.lifecycle.ViewModelProviders
import android.content.Context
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
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView

import java.util.Calendar

import kotlinx.android.synthetic.main.activity_main_devil_may_cry_challenge.*

import liem.namchin.push_upsprofive.db.Post
import liem.namchin.push_upsprofive.db.PostDao
import liem.namchin.push_upsprofive.db.ViewModelMain
import liem.namchin.push_upsprofive.refs.AppPreferences

class MainDevilMayCryChallengeActivity : AppCompatActivity() {

    /**
     * True while the proximity sensor reports something near, so the tap handler skips taps that
     * the sensor already counted.
     */
    private var isCount = false
    /**
     * Reps shown as "n/100" for the current set; reset to 0 each time a countdown finishes.
     */
    var oneSetCount = 0
    private var mPlayer: MediaPlayer? = null
    // Set while the screen is paused: a running rest keeps counting, but plays no sound.
    private var isPaused = false
    /**
     * Reps since the last countdown finished, compared live against the personal record; reset in
     * nextSetRepare.
     */
    var maxRecord = 0
    /**
     * Reps of the current set, appended to the history in `one` when a rest starts; reset both
     * there and in nextSetRepare.
     */
    var repsOfThisSet = 0


    private lateinit var audio: AudioManager
    private lateinit var proximitySensorListener: SensorEventListener
    private var proximitySensor: Sensor? = null
    private lateinit var sensorManager: SensorManager

    /**
     * Reps counted in this screen session; onDestroy saves a record only when this is above 0.
     */
    var pushupsCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_devil_may_cry_challenge)
        val currentDate = Calendar.getInstance()
        // Session start, read back in onDestroy to compute the time spent.
        AppPreferences.beginworkout = currentDate.timeInMillis
        val decorView = window.decorView
        // The layout draws behind the status bar, so the top view's margin below is set to the
        // status bar height.
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = ContextCompat.getColor(this, R.color.colorTransparent)
        }

        (dimensionTop.layoutParams as ViewGroup.MarginLayoutParams).topMargin = getStatusBarHeight()


        val animationDrawable = root_layout.background as AnimationDrawable
        animationDrawable.setEnterFadeDuration(10)
        animationDrawable.setExitFadeDuration(5000)
        animationDrawable.start()
        audio = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The user's own music volume is kept so onDestroy can put it back.
        AppPreferences.systemVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC)

        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // Volume is kept on a 0–10 scale and mapped onto the stream's range with integer division,
        // e.g. volume 5 with a stream max of 15 gives 5*15/10 = 7.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, AppPreferences.volume * max / 10, 0)
        seekBar.progress = AppPreferences.volume
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // The new volume is applied and stored only when the drag ends, not on every step.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, seekBar.progress * max / 10, 0)
                AppPreferences.volume = seekBar.progress
            }

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }
        })

        // The span shrinks "\nMAX RECORD" to 0.6 so the number stands out.
        val beautifulString = "${AppPreferences.personalRecord}\nMAX RECORD"
        maxInfo.text = beautifulString.getSpanText(
            beautifulString.indexOf("\n"),
            beautifulString.length, beautifulSize = 0.6f
        )

        // Day shown is progress plus one unless today's completion is already saved, e.g.
        // progressDevil 4 and not saved gives "DAY\n5"; the span shrinks "DAY".
        val left = "DAY\n" + (AppPreferences.progressDevil +
                if (!AppPreferences.isSavedDevil) 1 else 0
                ).toString()
        left.getSpanText(0, left.indexOf("\n"), beautifulSize = 0.6f).run {
            findViewById<TextView>(R.id.left).text = this
        }

        // `one` collects the sizes of finished sets joined by " - ".
        one.text = ""


        callRest(6000)

        sensorManager = getSystemService(
            Context.SENSOR_SERVICE
        ) as SensorManager

        // May be null on devices without the sensor; the listener is then never assigned, and the
        // try blocks in onResume and onPause catch the failed access to the lateinit field.
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)
        if (proximitySensor != null) {
            proximitySensorListener = object : SensorEventListener {
                override fun onSensorChanged(sensorEvent: SensorEvent) {
                    // A reading below the maximum range counts as near, and each near event adds
                    // one rep; a far reading clears isCount so taps count again.
                    if (sensorEvent.values[0] < proximitySensor!!.maximumRange) {
                        // Detected something nearby
                        isCount = true
                        addPushup()
                    } else {
                        // Nothing is nearby
                        if (isCount) isCount = false

                    }
                }

                override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
                }
            }
        }

    }


    /**
     * Wraps the string in a SpannableString and applies a relative size span and/or a color span
     * over [start, end); either is skipped when its argument is null.
     */
    private fun String.getSpanText(
        start: Int,
        end: Int,
        beautifulSize: Float? = null,
        colors: Int? = null
    ): CharSequence {
        val span: Spannable = SpannableString(this)
        beautifulSize?.let {
            span.setSpan(RelativeSizeSpan(it), start, end, 0)
        }

        colors?.let {
            span.setSpan(ForegroundColorSpan(it), start, end, 0)
        }
        return span
    }

    /**
     * Volume keys show the seek bar and step the volume by one; the seek bar holds the value
     * inside its own range, and the stored volume is read back from it.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean = when (keyCode) {
        KeyEvent.KEYCODE_VOLUME_DOWN,
        KeyEvent.KEYCODE_VOLUME_UP -> {
            if (titleView.isShown) {
                titleView.visibility = View.GONE
                seekBar.visibility = View.VISIBLE
            }
            val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)

            seekBar.progress = AppPreferences.volume + if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) -1 else 1

            audio.setStreamVolume(AudioManager.STREAM_MUSIC, seekBar.progress * max / 10, 0)
            AppPreferences.volume = seekBar.progress
            Log.d("volume", AppPreferences.volume.toString())
            // Returning true consumes the key, so the system does not also change the volume.
            true
        }
        else -> super.onKeyDown(keyCode, event)
    }

    /**
     * Does nothing while paused; otherwise stops and releases the previous player before creating
     * a new one, so only one clip plays at a time.
     */
    internal fun playSound(resourcesAudio: Int) {
        if (isPaused) return
        if (mPlayer != null) {
            if (mPlayer!!.isPlaying) {
                mPlayer!!.stop()
            }
            mPlayer!!.release()
        }
        mPlayer = MediaPlayer.create(this, resourcesAudio)
        mPlayer!!.start()
    }

    private var countdown: CountDownTimer? = null
    /**
     * Starts a countdown that ticks once a second; any earlier countdown must be cancelled by the
     * caller, as skipPause does. The init block plays the rest clip as soon as the timer is
     * created.
     */
    private fun callRest(milis: Long) {
        countdown = object : CountDownTimer(milis, 1000) {
            init {
                playSound(R.raw.rest)
            }

            override fun onTick(p0: Long) {
                // Whole seconds come from integer division, e.g. 5900 ms left gives 5, which plays
                // the get-ready clip; second 4 has no clip.
                val sec = (p0 / 1000).toInt()
                // Above 6 s the timer comes with a shrunken hint to skip the rest; from 6 s down
                // only the time is shown.
                if (sec > 6) {
                    val beautifulString = "${longToMinutes(sec)}\nCLICK SKIP REST\nWHEN READY"
                    findViewById<TextView>(R.id.reps).text = beautifulString.getSpanText(
                        beautifulString.indexOf("\n"),
                        beautifulString.length, beautifulSize = 0.3f
                    )
                } else {
                    findViewById<TextView>(R.id.reps).text = longToMinutes(sec)
                }

                if (sec == 0) {
                    playSound(R.raw.go)
                } else if (sec == 1) {
                    playSound(R.raw.a1)
                } else if (sec == 2) {
                    playSound(R.raw.a2)

                } else if (sec == 3) {
                    playSound(R.raw.a3)
                } else if (sec == 5) {
                    playSound(R.raw.getreadysound)
                }
                Log.d("volumesound", "$sec")

            }

            // When the countdown ends, the screen returns to the remaining-count view and the set
            // counter restarts, labelled "GO".
            override fun onFinish() {
                nextSetRepare()
                oneSetCount = 0
                findViewById<TextView>(R.id.countSet).text = "GO"

            }
        }
        countdown?.start()
    }

    /**
     * Sets the button back to "REST" and shows 300 minus the count done, or the count itself once
     * it reaches 300, e.g. 120 gives "180\nPUSH UPS TO GO" and 310 gives "310\nPUSH UPS DONE".
     */
    private fun nextSetRepare() {
        skipPause.text = "REST"
        maxRecord = 0
        repsOfThisSet = 0
        val beautifulString = "${(if (AppPreferences.devilPushupsTodayLeft >= 300)
            AppPreferences.devilPushupsTodayLeft else (300 - AppPreferences.devilPushupsTodayLeft)).toString() +
                if (AppPreferences.devilPushupsTodayLeft >= 300)
                    "\nPUSH UPS DONE" else "\nPUSH UPS TO GO"
            }"
        reps.text = beautifulString.getSpanText(
            beautifulString.indexOf("\n"),
            beautifulString.length, beautifulSize = 0.5f
        )
    }


    private fun addPushup() {
        // The reps view contains ":" only while a countdown shows its time, so reps during a rest
        // are ignored.
        if (reps.text.contains(":")) return
        playSound(R.raw.tick_sound)
        pushupsCount++
        repsOfThisSet++
        ++oneSetCount

        // The size span starts after the digits, e.g. 12 gives "12/100" with "/100" at 0.4 size
        // from index 2.
        val total = "$oneSetCount/100".getSpanText(
            oneSetCount.toString().length,
            "$oneSetCount/100".length, beautifulSize = 0.4f
        )
        countSet.text = total
        // Lifetime and daily totals are kept in preferences and so persist beyond this screen.
        AppPreferences.pushupsDone++
        AppPreferences.todayDone++

        if (AppPreferences.devilPushupsTodayLeft > 299) {
            ++AppPreferences.devilPushupsTodayLeft
            val beautifulString = "${(if (AppPreferences.devilPushupsTodayLeft >= 300)
                AppPreferences.devilPushupsTodayLeft else (300 - AppPreferences.devilPushupsTodayLeft)).toString() +
                    if (AppPreferences.devilPushupsTodayLeft >= 300)
                        "\nPUSH UPS DONE" else "\nPUSH UPS TO GO"
                }"

            reps.text = beautifulString.getSpanText(
                beautifulString.indexOf("\n"),
                beautifulString.length, beautifulSize = 0.5f
            )

        } else {
            ++AppPreferences.devilPushupsTodayLeft

            val beautifulString = "${(if (AppPreferences.devilPushupsTodayLeft >= 300)
                AppPreferences.devilPushupsTodayLeft else (300 - AppPreferences.devilPushupsTodayLeft)).toString() +
                    if (AppPreferences.devilPushupsTodayLeft >= 300)
                        "\nPUSH UPS DONE" else "\nPUSH UPS TO GO"
                }"


            reps.text = beautifulString.getSpanText(
                beautifulString.indexOf("\n"),
                beautifulString.length, beautifulSize = 0.5f
            )

        }

        //max record
        maxRecord++
        if (maxRecord > AppPreferences.personalRecord) {
            AppPreferences.personalRecord = maxRecord
            val beautifulString = "${AppPreferences.personalRecord}\nMAX RECORD"
            maxInfo.text = beautifulString.getSpanText(
                beautifulString.indexOf("\n"),
                beautifulString.length, beautifulSize = 0.6f
            )
        }

    }

    /**
     * Tap handler; skipped while the sensor reports near, so a single push-up is not counted
     * twice.
     */
    fun addPushups(v: View) {
        if (isCount) return
        addPushup()

    }

    /**
     * On "REST", replaces the running timer with a 240 s rest, relabels the button and appends the
     * set to the history, e.g. "10 - 12" becomes "10 - 12 - 8". On any other label, cuts the rest
     * to a 6 s countdown that then ends as usual.
     */
    fun skipPause(v: View) {
        val button = v as Button
        if (v.text == "REST") {
            countdown?.cancel()
            callRest(240000)
            button.text = "SKIP REST"
            val totalText = "${one.text}"
            one.text = if (totalText.isNotEmpty()) "$totalText - $repsOfThisSet" else "$repsOfThisSet"
            repsOfThisSet = 0
        } else {
            countdown?.cancel()
            callRest(6000)
        }


    }

    /**
     * Stops sound and sensor input while the screen is hidden.
     */
    override fun onPause() {
        super.onPause()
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

        // isSavedDevil limits the day's progress increment to once after the target is met.
        if (AppPreferences.devilPushupsTodayLeft >= 300 && !AppPreferences.isSavedDevil) {
            ++AppPreferences.progressDevil
            AppPreferences.isSavedDevil = true
            Log.d("xxxxSavex", AppPreferences.progressDevil.toString())
        }


    }

    override fun onResume() {
        super.onResume()
        isPaused = false
        // Keeps the screen on so the display does not dim while the user is doing push-ups.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        try {
            // sampling period in microseconds
            sensorManager.registerListener(
                proximitySensorListener,
                proximitySensor, 1000000
            )
        } catch (e: java.lang.Exception) {
        }
    }

    /**
     * Toggles between the title and the volume seek bar.
     */
    fun volume(v: View) {
        if (titleView.isShown) {
            titleView.visibility = View.GONE
            seekBar.visibility = View.VISIBLE
        } else {
            titleView.visibility = View.VISIBLE
            seekBar.visibility = View.GONE
        }
    }

    /**
     * Formats seconds as zero-padded mm:ss, e.g. 245 gives "04:05".
     */
    fun longToMinutes(time: Int): String {
        val min = time / 60
        val sec = time % 60
        return "${if (min > 9) min.toString() else "0$min"}:${if (sec > 9) sec.toString() else "0$sec"}"
    }

    /**
     * Reads the platform's status bar height in pixels; returns 0 when the resource is not found.
     */
    private fun getStatusBarHeight(): Int {
        var result = 0
        val resourceId =
            resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId)
        }
        return result
    }

    fun close(v: View) {
        askCancel()
    }

    override fun onBackPressed() {
        askCancel()
    }

    /**
     * Once the target is met the screen closes at once; before that a dialog asks, and its neutral
     * button just dismisses it.
     */
    private fun askCancel() {
        if (AppPreferences.devilPushupsTodayLeft >= 300) {
            finish()

        } else {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Exit?")
            builder.setMessage("Do you want to exit?")

            builder.setPositiveButton(getString(R.string.exit)) { _, _ ->
                finish()
            }

            builder.setNeutralButton(getString(R.string.continues)) { _, _ ->

            }
            builder.show()
        }
    }

    /**
     * Cancels the timer, frees the player and restores the volume saved in onCreate before storing
     * the session.
     */
    override fun onDestroy() {
        super.onDestroy()
        countdown?.cancel()
        mPlayer?.release()
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, AppPreferences.systemVolume, 0)

        if (pushupsCount > 0) {
            val model = ViewModelProviders.of(this).get(ViewModelMain::class.java)
            val totalText = "${one.text}"
            // Joins the finished sets with the set in progress, as skipPause does.
            val total = if (totalText.isNotEmpty()) "$totalText - $repsOfThisSet" else "$repsOfThisSet"
            // Same day number as shown in onCreate; it is stored plus 300, e.g. day 5 is stored as
            // 305.
            val programID =
                AppPreferences.progressDevil + if (AppPreferences.isSavedDevil) 0 else 1
            val dateSaved = Calendar.getInstance().timeInMillis
            val currentDate = Calendar.getInstance()
            // Seconds since the start time saved in onCreate.
            val timeSpend = ((currentDate.timeInMillis - AppPreferences.beginworkout) / 1000).toInt()
            // Note holds the set history, then this session's reps against the counter in
            // preferences and the elapsed time.
            var note = total + "\n" + "Total done: " + pushupsCount.toString() + "/" + AppPreferences.devilPushupsTodayLeft.toString() +
                    " - " +longToMinutes2(timeSpend)
            model.insertPost(
                Post(
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    programID + 300,
                    PostDao.type_user_saved,
                    dateSaved,
                    note,
                    ""
                )
            )

        }
        Log.d("xxxx2x", AppPreferences.progressDevil.toString())
    }

    /**
     * Formats seconds as zero-padded hh:mm:ss, e.g. 3725 gives 1 h, 2 min, 5 s, so "01:02:05".
     */
    fun longToMinutes2(time: Int): String {
        val hours = time / 3600
        val min = (time - (hours * 3600)) / 60
        val sec = (time - (hours * 3600)) - (min * 60)
        return "${if (hours > 9) hours.toString() else "0$hours"}:${if (min > 9) min.toString() else "0$min"}:${
        if (sec > 9) sec.toString() else "0$sec"
        }"
    }

}
