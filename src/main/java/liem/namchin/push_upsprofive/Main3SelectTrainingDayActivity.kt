/*
 * Shows the 54-day training plan in a list and records which day the user picks. Plan rows come
 * from ViewModelMain as LiveData. When the observed list does not hold exactly 54 rows,
 * insertDayProgress clears the training rows and inserts all 54 rows again. Tapping a row either
 * copies that day's sets into AppPreferences or, for locked days, offers an upgrade dialog.
 * isCanClose decides whether back and close may finish the screen, and onDestroy may start
 * MainActivity afterwards depending on AppPreferences.firstTime.
 */
package liem.namchin.push_upsprofive

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.view.View

import kotlinx.android.synthetic.main.activity_main3_select_training_day.*

import liem.namchin.push_upsprofive.db.Post
import liem.namchin.push_upsprofive.db.PostDao
import liem.namchin.push_upsprofive.db.ViewModelMain
import liem.namchin.push_upsprofive.refs.AppPreferences

class Main3SelectTrainingDayActivity : AppCompatActivity(), Main3SelectAdapter.OnItemButtonClickListener,
    Main3SelectAdapter.OnItemButtonLongClickListener {
    private lateinit var hAdapter: Main3SelectAdapter
    override fun onButtonLongClicked(post: Post) {

    }

    /**
     * Becomes true once a full 54-row plan is observed or day 1 has been seeded. Until then, back
     * and close only show a toast.
     */
    var isCanClose = false
    private lateinit var postViewModel: ViewModelMain
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main3_select_training_day)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = ContextCompat.getColor(this, R.color.noti_select_day)
        }
        hAdapter = Main3SelectAdapter(this, this, this)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.setHasFixedSize(true)
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.adapter = hAdapter
        postViewModel = ViewModelProviders.of(this).get(ViewModelMain::class.java)
        // This runs on every LiveData emission, including the ones caused by the deletes and
        // inserts in insertDayProgress. The isInsert guard there stops the plan from being rebuilt
        // again while those emissions arrive.
        postViewModel.getAllDay().observe(this, Observer { data ->
            hAdapter.setData(data as MutableList<Post>)
            // progressTrainDay is zero-based (day minus one), so it can be used directly as the
            // adapter position.
            recyclerView.smoothScrollToPosition(AppPreferences.progressTrainDay)
            // Any row count other than 54, including an empty table on first launch, triggers a
            // rebuild of the plan.
            if (data.size != 54) {
                insertDayProgress()
            } else if (data.isNotEmpty()) {
                isCanClose = true
            }
        })
    }

    override fun onButtonClicked(post: Post) {
        // Days 20 and later are locked unless aboutBuy equals the fixed string. Day 19 and earlier
        // are always selectable.
        if (AppPreferences.aboutBuy != "RN2760LIEM" && post.day >= 20) {
            // On a locked day the dialog appears only when firstTime is 3. For any other value the
            // tap does nothing.
            if (AppPreferences.firstTime == 3) {

                val builder = AlertDialog
                    .Builder(this)
                builder.setTitle("Upgrade Premium?")
                builder.setMessage("Upgrade Premium to select this day.")
                builder.setPositiveButton(
                    getString(R.string.ok)
                ) { _, _ ->
                    val i = Intent(this@Main3SelectTrainingDayActivity, AboutActivity::class.java)
                    startActivity(i)
                }
                builder.setNeutralButton(getString(R.string.cancel)) { _, _ -> }
                builder.show()

            }
        } else {
            // The day is stored as a zero-based position, so tapping day 20 stores 19.
            AppPreferences.progressTrainDay = post.day - 1
            // Every row is re-bound after the stored day changes.
            hAdapter.notifyDataSetChanged()
            AppPreferences.isDevil = false
            AppPreferences.pushupsTrainTogo = post.total_togo
            // The five set counts are joined with " - ", for example "2 - 3 - 4 - 3 - 2" for day
            // 1.
            AppPreferences.setsTrain =
                "${post.one} - ${post.two} - ${post.three} - ${post.four} - ${post.five}"
            AppPreferences.totalTrainOneSets = post.total
        }
    }

    fun close(v: View) {
        if (isCanClose) finish() else Tools.toast(
            this@Main3SelectTrainingDayActivity,
            getString(R.string.choose_your_trainning_day)
        )
    }


    override fun onDestroy() {
        super.onDestroy()
        // isChangingConfigurations prevents MainActivity from being started when the activity is
        // only recreated, for example on rotation. After insertDayProgress has set firstTime to 2,
        // no launch happens.
        if (AppPreferences.firstTime != 2 && !isChangingConfigurations) startActivity(
            Intent(
                this,
                MainActivity::class.java
            )
        )
    }

    override fun onBackPressed() {
        if (isCanClose) finish() else Tools.toast(
            this@Main3SelectTrainingDayActivity,
            getString(R.string.choose_your_trainning_day)

        )
    }

    /**
     * Set before the rebuild starts and never reset, so each activity instance rebuilds the plan
     * at most once.
     */
    var isInsert = false
    /**
     * Deletes every training row and inserts 54 new rows built from setReps. It also seeds day 1
     * as the current selection and sets firstTime to 2.
     */
    private fun insertDayProgress() {
        if (isInsert) return
        isInsert = true
        Tools.toast(this@Main3SelectTrainingDayActivity, getString(R.string.choose_your_trainning_day))
        postViewModel.deleteAllTrain()
        // Read in groups of five: the group at index (day - 1) * 5 holds that day's five set
        // counts.
        val setReps = arrayOf<Int>(
            2, 3, 4,
            3,
            2,
            3, 4, 4, 3,
            2,
            4, 4,
            3,
            5, 4,
            5,
            6, 6, 4,
            4,
            7,
            6, 6,
            5, 3,
            8,
            8,
            6, 7, 6,
            10,
            6, 10,
            8, 6,
            12,
            8,
            8,
            10,
            8,
            14,
            10,
            14,
            8,
            8,
            20,
            10, 10,
            8,
            8,
            16,
            12,
            14, 10, 10,
            16,
            16,
            12, 11, 10,
            18, 16, 12, 12, 10,
            20,
            16, 14, 12, 12,
            22,
            12, 18, 12, 12,
            24, 20, 16, 12, 8,
            26,
            20, 14, 12, 10,
            28, 22, 14, 12, 10,
            28, 22, 14, 12, 12,
            30, 20, 20, 10, 10,
            32, 20, 18, 10, 12,
            32, 22, 18, 14, 10,
            34,
            18, 20, 16, 12,
            34, 20, 18, 16,
            12, 36, 22, 16, 16, 14,
            38, 24, 18, 14, 12, 38, 22, 16, 20,
            12,
            40,
            18,
            24, 16, 16, 50,
            18, 16,
            16, 16, 34,
            24, 22, 20, 18,
            36,
            26, 22, 22,
            14,
            38, 26,
            22, 22,
            14, 40, 26,
            24, 18, 16,
            40,
            28, 24, 18, 16,
            42, 24,
            22, 22, 18,
            46, 26,
            24, 20, 16, 46,
            26, 24,
            20, 18,
            48, 26,
            26, 20, 16, 50,
            28, 24, 20, 18, 50,
            26, 26,
            22, 18, 52, 26, 26,
            22,
            18,
            54, 28,
            24, 22, 18,
            56, 28, 24, 22, 18,
            58,
            28, 24, 22,
            18, 60, 26, 24, 24, 20, 62, 30, 24, 22, 18,
            64,
            30, 24, 20, 20,
            66, 30, 24, 22, 20,
            68,
            30, 24, 22, 20, 70,
            32, 24, 22, 18, 74,
            32, 28, 18, 18, 76,
            32, 24,
            20, 20, 78, 32,
            26,
            20, 18, 100, 30, 20, 20, 18
        )
        // Running sum of the reps in all days already inserted.
        var total = 0

        // it is the sum of the whole table, so it - total gives the reps left from the current day
        // to the end of the plan.
        setReps.sum().let {
            // Each of the 54 training days takes five consecutive set counts
            for (day in 1..54) {
                // Day 54 reads indices 265 to 269.
                val index = (day - 1) * 5
                // The nested lets build cumulative sums. five ends up as the day's total; for day
                // 1, 2+3+4+3+2 = 14.
                setReps[index].let { one ->
                    (one + setReps[index + 1]).let { two ->
                        (two + setReps[index + 2]).let { third ->
                            (third + setReps[index + 3]).let { four ->
                                (four + setReps[index + 4]).let { five ->
                                    Post(
                                        setReps[index],
                                        setReps[index + 1],
                                        setReps[index + 2],
                                        setReps[index + 3], setReps[index + 4],
                                        five,
                                        it - total,
                                        day,
                                        PostDao.type_training,
                                        0, "", ""
                                    )
                                        .let { p ->
                                            if (day == 1) {
                                                // Gives day 1 the same preference values a tap
                                                // would, and allows closing right away.
                                                AppPreferences.isDevil = false
                                                AppPreferences.progressTrainDay = 0
                                                AppPreferences.pushupsTrainTogo = p.total_togo
                                                AppPreferences.setsTrain =
                                                    "${p.one} - ${p.two} - ${p.three} - ${p.four} - ${p.five}"
                                                AppPreferences.totalTrainOneSets = p.total
                                                isCanClose = true
                                            }
                                            // total is increased only after the Post is built. Day
                                            // 1 therefore gets the full sum as its remaining
                                            // count, and day 2 gets the full sum minus 14.
                                            total += five
                                            postViewModel.insertPost(p)
                                        }
                                }
                            }
                        }
                    }
                }

            }
        }
        // With firstTime at 2, onDestroy will not start MainActivity.
        AppPreferences.firstTime = 2


    }


}
