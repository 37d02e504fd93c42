package liem.namchin.push_upsprofive

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View

import liem.namchin.push_upsprofive.refs.AppPreferences

/**
 * Shown by MainActivity on the first run (firstTime 0). Its one button moves on to the
 * training-day selection, which MainActivity opens itself from then on (firstTime 1).
 */
class Main2WelcomeActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main2_welcome)
    }

    fun next(v: View) {
        AppPreferences.firstTime = 1
        startActivity(Intent(this, Main3SelectTrainingDayActivity::class.java))
        finish()
    }
}
