/*
 * Shows the home screen of a push-up training app. It caches the screen size, resets the daily
 * counters in AppPreferences when the date changes, sends early launches to a welcome or
 * day-selection screen, and lists saved posts from a ViewModelMain LiveData in a RecyclerView.
 * updateUI reads AppPreferences to fill in the record, daily, next-training and progress text for
 * whichever of two programs isDevil selects. It runs on each list emission, on onResume and after
 * a mode switch. startTraining and startDevil switch the displayed program on the first tap and
 * launch it only on a later tap, subject to a progress gate.
 */
package liem.namchin.push_upsprofive

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Point
import android.graphics.drawable.AnimationDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import java.util.Calendar
import kotlinx.android.synthetic.main.activity_main.*
import liem.namchin.push_upsprofive.db.Post
import liem.namchin.push_upsprofive.db.ViewModelMain
import liem.namchin.push_upsprofive.refs.AppPreferences

/**
 * The activity is the popup menu listener and both click listeners handed to Main3SelectAdapter,
 * so all those callbacks arrive here.
 */
class MainActivity: AppCompatActivity(), PopupMenu.OnMenuItemClickListener,
    Main3SelectAdapter.OnItemButtonClickListener,
    Main3SelectAdapter.OnItemButtonLongClickListener {
    override fun onButtonClicked(post: Post) {

    }

    /**
     * Assigned in onCreate before any list item exists. The delete action in onButtonLongClicked
     * reads it, so nothing may touch it earlier.
     */
    private lateinit var postViewModel: ViewModelMain

    /**
     * A long-press asks for confirmation first. Only the positive button deletes, through the view
     * model, and the neutral button just dismisses. The list is not edited here; it changes only
     * through the observer set up in onCreate.
     */
    override fun onButtonLongClicked(post: Post) {
        val alertDialogBuilder = AlertDialog.Builder(this)
        alertDialogBuilder.setTitle("Delete?")
        alertDialogBuilder.setMessage("Do you want to delete?")
        alertDialogBuilder.setPositiveButton(getString(R.string.delete)) { _, _ ->
            postViewModel.deletePost(post)
        }
        alertDialogBuilder.setNeutralButton(getString(R.string.cancel)) { _, _ ->
        }.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The screen size is measured once and cached, with width 0 meaning not yet stored. Later
        // launches keep the first values, even in another orientation.
        if (AppPreferences.width == 0){
            val display = windowManager.defaultDisplay
            val size = Point()
            display.getSize(size)
            AppPreferences.width = size.x
            AppPreferences.height = size.y
        }

        // Runs before the first-run check, so the daily counters are already reset before any
        // other screen can read them.
        isNewDate()
        // firstTime works as a stage: 0 opens the welcome screen and 1 opens training-day
        // selection. Stage 2, and any other value such as the 3 set from the menu, launches
        // nothing. This activity stays underneath in every case.
        if (AppPreferences.firstTime != 2) {
            if (AppPreferences.firstTime == 0)
                startActivity(Intent(this, Main2WelcomeActivity::class.java))
            else if (AppPreferences.firstTime == 1)
                startActivity(Intent(this, Main3SelectTrainingDayActivity::class.java))
        }

        // The upgrade button is hidden only when aboutBuy equals this literal. startTraining and
        // startDevil test the same literal before showing their upgrade prompt.
        if (AppPreferences.aboutBuy == "RN2760LIEM"){
            val button = findViewById<ImageButton>(R.id.imageButtonUpgrade)
            button.visibility = View.GONE
        }
        else{
            val button = findViewById<ImageButton>(R.id.imageButtonUpgrade)
            button.visibility = View.VISIBLE
        }

        val decorView = window.decorView
        // Laying content out under the status bar is why the top margin is set below. Without it,
        // dimensionTop would sit beneath the status bar icons.
        val uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        decorView.systemUiVisibility = uiOptions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // statusBarColor exists only from Lollipop up, so older versions keep their default
            // bar color.
            window.statusBarColor = ContextCompat.getColor(this, R.color.colorTransparent)
        }
        val dimension = findViewById<LinearLayout>(R.id.dimensionTop)
        val param = dimension!!.layoutParams as ViewGroup.MarginLayoutParams
        // getStatusBarHeight returns 0 when the system dimension is missing, which leaves no
        // margin.
        param.topMargin = getStatusBarHeight()

        // Creating object of the root LinearLayout
        val rootLayout = findViewById<LinearLayout>(R.id.root_layout)

        // Creating object of AnimationDrawable
        val animationDrawable = rootLayout.background as AnimationDrawable

        // setting enter fade animation duration to 10 ms
        animationDrawable.setEnterFadeDuration(10)

        // setting exit fade animation duration to 5 sec
        animationDrawable.setExitFadeDuration(5000)

        // initially start the animation
        animationDrawable.start()


        // create the adapter with this activity as its click listeners
        val hAdapter= Main3SelectAdapter(this, this, this)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.setHasFixedSize(true)
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.adapter=hAdapter

        // The provider ties the view model to this activity, so the same instance is returned when
        // the activity is recreated after a configuration change.
        postViewModel = ViewModelProviders.of(this).get(ViewModelMain::class.java)
        // Each emission replaces the adapter's whole data set, scrolls back to the first item and
        // refreshes the statistics, so the header stays in step with the saved posts.
        postViewModel.getAllSaved().observe(this, Observer { posts ->
            hAdapter.setData(posts as MutableList<Post>)
            recyclerView.smoothScrollToPosition(0)
            updateUI()
        })

    }
    /**
     * Compares today's dd/MM/yyyy string with the stored one. On a new day it stores the new date
     * and clears today's count, the devil count and isSavedDevil. Repeated calls on the same day
     * change nothing.
     */
    private fun isNewDate() {
        val today = Calendar.getInstance().timeInMillis
        val todayDateString = Tools.getStringDate(today, "dd/MM/yyyy")
        if (AppPreferences.today != todayDateString) {
            AppPreferences.today = todayDateString
            AppPreferences.todayDone = 0
            AppPreferences.devilPushupsTodayLeft = 0
            AppPreferences.isSavedDevil = false
        }
    }

    override fun onResume() {
        super.onResume()
        // Rechecks the date on every return, so an app left open past midnight clears its daily
        // counters before updateUI reads them.
        isNewDate()
        updateUI()
    }

    private fun updateUI(){
        Log.d("xxxxx", "update")
        val textPersonal = findViewById<TextView>(R.id.personalRecord)
        textPersonal.text = "PERSONAL RECORD ${AppPreferences.personalRecord}"
        val todayDone = findViewById<TextView>(R.id.todayDone)
        todayDone.text = "TODAY DONE ${AppPreferences.todayDone}"
        // devilPushupsTodayLeft counts toward a daily 300. At 120 the text is "180\nDEVIL TO GO";
        // at 300 or more it shows the count itself followed by DEVIL DONE.
        val textInfoDevil = "${if (AppPreferences.devilPushupsTodayLeft >= 300) "${AppPreferences.devilPushupsTodayLeft}\nDEVIL DONE" else "${300-AppPreferences.devilPushupsTodayLeft}\nDEVIL TO GO"}"
        val infoDevil = findViewById<TextView>(R.id.infoDevil)
        // The span runs from 0 to the newline and enlarges just the number by 1.6 times. Both
        // branches contain a newline, so indexOf never returns -1 here.
        infoDevil.text = getSpanText(textInfoDevil, 0, textInfoDevil.indexOf("\n"), 1.6f, null)

        // Above 53 all 54 days are done, so no next training is shown.
        if (AppPreferences.progressTrainDay > 53) {
            val infoTrain = findViewById<TextView>(R.id.infoTrain)
            infoTrain.text = ""
        }
        else {
            // Dates are compared as formatted strings, so a match means the same month, day and
            // weekday.
            val calendar = Calendar.getInstance()
            val today = calendar.timeInMillis
            val todayMMMMddyyyy = Tools.getStringDate(today, "MMM dd, EEEE")
            calendar.add(Calendar.DAY_OF_YEAR, -1)
            val yesterday = calendar.timeInMillis
            val yesterdayMMMMddyyyy = Tools.getStringDate(yesterday, "MMM dd, EEEE")

            // The calendar is on yesterday at this point, so +3 lands on the day after tomorrow.
            calendar.add(Calendar.DAY_OF_YEAR, 3)
            val theDayLatest = calendar.timeInMillis
            val theDayLatestMMMMddyyyy = Tools.getStringDate(theDayLatest, "MMM dd, EEEE")
            val lastDate = Tools.getStringDate(AppPreferences.lastDayTrainning, "MMM dd, EEEE")

            // If the last training was today, the next one is the day after tomorrow. If it was
            // yesterday, the next one is tomorrow. Any other date, including an older one, means
            // today, which leaves one rest day between sessions.
            val day = if (todayMMMMddyyyy == lastDate) theDayLatestMMMMddyyyy else "${
            when{
                yesterdayMMMMddyyyy == lastDate -> "TOMORROW"
                else -> "TODAY"
            }}"

            val infoTrain = findViewById<TextView>(R.id.infoTrain)
            infoTrain.text = "Next training: $day\nSets: ${AppPreferences.setsTrain}\nTotal: ${AppPreferences.totalTrainOneSets}"
        }

        if (AppPreferences.isDevil){
            val nameP = findViewById<TextView>(R.id.nameP)
            nameP.text = "DEVIL MAY CRY Challenge"
            val textProgressDate = "${AppPreferences.progressDevil}/3000"
            val progressDate = findViewById<TextView>(R.id.progressDate)
            // The span from the slash to the end shrinks "/3000" to 0.6 size, so in "10/3000" only
            // "10" keeps full size.
            progressDate.text = getSpanText(textProgressDate, textProgressDate.indexOf("/"), textProgressDate.length, 0.6f, null)
            Log.d("xxxxx", textProgressDate)
            progressBar.max = 3000
            progressBar.progress = AppPreferences.progressDevil

            val cal = Calendar.getInstance()
            // Counts one challenge day per calendar day: with progressDevil 10 the date is 2990
            // days ahead.
            cal.add(Calendar.DAY_OF_YEAR, 3000-AppPreferences.progressDevil)
            val completeTime = cal.timeInMillis
            val completeTimeMMMMddyyyy = Tools.getStringDate(completeTime,"MMM dd, yyyy")
            val textDateEnd = findViewById<TextView>(R.id.textDateEnd)
            textDateEnd.text = "Completed by\n$completeTimeMMMMddyyyy"
            val textDateEnd2 = findViewById<TextView>(R.id.textDateEnd2)
            textDateEnd2.text = "Push-ups done\n${AppPreferences.pushupsDone}"
            val textDateEnd3 = findViewById<TextView>(R.id.textDateEnd3)
            // Each remaining day counts 300 push-ups, so 2990 days left gives 897000.
            val pushupsTogo = (3000-AppPreferences.progressDevil)*300
            textDateEnd3.text = "Push-ups to go\n$pushupsTogo"
        }
        else {
            val nameP = findViewById<TextView>(R.id.nameP)
            nameP.text = "100 PUSH-UPS TRAINING"

            // At 54 or more the text becomes "COMPLETED 54/54". Its slash at index 12 still marks
            // "/54" for the smaller span.
            val textProgressDate = if (AppPreferences.progressTrainDay > 53) "COMPLETED 54/54" else "${AppPreferences.progressTrainDay}/54"
            val progressDate = findViewById<TextView>(R.id.progressDate)
            progressDate.text = getSpanText(textProgressDate, textProgressDate.indexOf("/"), textProgressDate.length, 0.6f, null)
            progressBar.max = 54
            progressBar.progress = AppPreferences.progressTrainDay

            val cal = Calendar.getInstance()
            // Allows two calendar days per remaining training day, matching the rest day. At
            // progress 20 the date is 68 days ahead; at 54 it is today.
            cal.add(Calendar.DAY_OF_YEAR, (54-AppPreferences.progressTrainDay)*2)
            val completeTime = cal.timeInMillis
            val completeTimeMMMMddyyyy = Tools.getStringDate(completeTime,"MMM dd, yyyy")
            val textDateEnd = findViewById<TextView>(R.id.textDateEnd)
            textDateEnd.text = "Completed by\n$completeTimeMMMMddyyyy"
            val textDateEnd2 = findViewById<TextView>(R.id.textDateEnd2)
            textDateEnd2.text = "Push-ups done\n${AppPreferences.pushupsDone}"
            val textDateEnd3 = findViewById<TextView>(R.id.textDateEnd3)
            textDateEnd3.text = "Push-ups to go\n${AppPreferences.pushupsTrainTogo}"
        }
    }

    /**
     * Wraps text in a SpannableString and applies a relative size, a color, or both to the range
     * spanStart..spanEnd. A null argument skips that style. Both indices must lie within the text.
     */
    private fun getSpanText(text: String, spanStart: Int, spanEnd: Int, size: Float?, color: Int?): CharSequence {
        val spannableStringBuilder = SpannableString(text)
        if (size != null)
            spannableStringBuilder.setSpan(RelativeSizeSpan(size), spanStart, spanEnd, 0)
        if (color != null)
            spannableStringBuilder.setSpan(ForegroundColorSpan(color), spanStart, spanEnd, 0)
        return spannableStringBuilder
    }



    /**
     * Looks up the system status_bar_height dimension by name. Valid resource ids are positive, so
     * a result of 0 means not found and the height stays 0.
     */
    private fun getStatusBarHeight(): Int {
        var result = 0
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0)
            result = resources.getDimensionPixelSize(resourceId)
        return result
    }

    /**
     * A tap while the devil program is shown only switches the display to training; the next tap
     * starts it. Without the aboutBuy literal, day 25 onward shows an upgrade prompt instead, and
     * its OK button opens AboutActivity.
     */
    fun startTraining(v: View){
        if (AppPreferences.isDevil){
            AppPreferences.isDevil = false
            updateUI()
        }
        else if (AppPreferences.aboutBuy != "RN2760LIEM" && AppPreferences.progressTrainDay >= 25) {
            val alertDialogBuilderConfirm = AlertDialog.Builder(this)
            alertDialogBuilderConfirm.setTitle("Upgrade Premium?")
            alertDialogBuilderConfirm.setMessage("Upgrade Premium to continue.")
            alertDialogBuilderConfirm.setPositiveButton(getString(R.string.ok)) { _, _ ->
                startActivity(Intent(this, AboutActivity::class.java))
            }
            alertDialogBuilderConfirm.setNeutralButton(getString(R.string.cancel)) { _, _ ->
            }.show()
        }
        else {
            startActivity(Intent(this, MainTraining100Activity::class.java))
        }

    }

    /**
     * Mirrors startTraining: the first tap switches to the devil display and later taps start the
     * challenge. From progressDevil 7 onward the challenge is gated unless aboutBuy matches the
     * literal.
     */
    fun startDevil(v: View){
        if (!AppPreferences.isDevil){
            AppPreferences.isDevil = true
            updateUI()
        }
        else if (AppPreferences.aboutBuy != "RN2760LIEM" && AppPreferences.progressDevil >= 7) {
            val alertDialogBuilderConfirm = AlertDialog.Builder(this)
            alertDialogBuilderConfirm.setTitle("Upgrade Premium?")
            alertDialogBuilderConfirm.setMessage("Upgrade Premium to continue.")
            alertDialogBuilderConfirm.setPositiveButton(getString(R.string.ok)) { _, _ ->
                startActivity(Intent(this, AboutActivity::class.java))
            }
            alertDialogBuilderConfirm.setNeutralButton(getString(R.string.cancel)) { _, _ ->
            }.show()
        }
        else {
            startActivity(Intent(this, MainDevilMayCryChallengeActivity::class.java))
        }
    }

    fun settings(v:View){
        // The menu is anchored to the tapped view, and this activity handles the chosen item in
        // onMenuItemClick.
        val popup = PopupMenu(this, v)
        popup.setOnMenuItemClickListener(this)
        popup.inflate(R.menu.settings)
        popup.show()

    }

    /**
     * Returns true for each handled menu id and false for any other id, so unknown items fall
     * through to default handling.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.about -> {
                startActivity(Intent(this, AboutActivity::class.java))
                return true
            }
            R.id.feedback -> {
                val alertDialogBuilderConfirm = AlertDialog.Builder(this)
                alertDialogBuilderConfirm.setTitle(getString(R.string.feedback))
                alertDialogBuilderConfirm.setMessage(getString(R.string.feedback_info))
                alertDialogBuilderConfirm.setNegativeButton(getString(R.string.close)) { _, _ ->
                }
                // The send intent goes through a chooser, so the user picks which mail app
                // composes the message.
                alertDialogBuilderConfirm.setPositiveButton(getString(R.string.feedback)) { _, _ ->
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.putExtra(Intent.EXTRA_EMAIL,  // Add receiver email address here as string
                        arrayOf("feedback@mail.example"))
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback from " + getString(R.string.app_name))
                    intent.type = "text/plain"
                    startActivity(Intent.createChooser(intent, "Choose an Email client: "))
                }
                alertDialogBuilderConfirm.show()
                return true
            }
            R.id.help -> {
                startActivity(Intent(this, HelpActivity::class.java))
                return true
            }
            R.id.more -> {
                val uri = "ExamplePublisher"
                // The market: scheme needs a store app installed. If none handles it,
                // ActivityNotFoundException triggers the catch, which opens the store's web page
                // instead.
                try {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW, Uri.parse(
                                "market://search?q=pub:" + uri
                            )
                        )
                    )
                } catch (anfe: ActivityNotFoundException) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW, Uri.parse(
                                "https://play.google.com/store/apps/developer?id="
                                        + uri
                            )
                        )
                    )
                }
                return true
            }
            R.id.rate -> {
                val packageName = packageName
                // Uses the same fallback as the more entry, this time for this app's own listing
                // by package name.
                try {
                    this.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=$packageName")
                        )
                    )
                } catch (anfe: ActivityNotFoundException) {
                    this.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                        )
                    )
                }
                return true
            }
            R.id.select_training -> {
                // Stage 3 stops onCreate from sending later launches back to the welcome or
                // selection screens.
                if (AppPreferences.firstTime != 3)
                    AppPreferences.firstTime = 3
                startActivity(Intent(this, Main3SelectTrainingDayActivity::class.java))
                return true
            }
        }
        return false
    }

    /**
     * The View parameter gives these methods the signature that a layout's android:onClick
     * attribute needs; the parameter itself is unused.
     */
    fun about(v: View){
        startActivity(Intent(this, AboutActivity::class.java))
    }
    fun close(v: View){
        // finish ends only this activity; any activity it started and left open stays on its own.
        finish()
    }

    fun camera(v: View){
        startActivity(Intent(this, BodyImageActivity::class.java))
    }
}
