/*
 * Lists Post rows in a RecyclerView and formats each one by its type. User-saved posts show a
 * relative save date and a program heading with their note, while other posts show a day number, a
 * difficulty label and five rep counts. setData keeps one adapter-owned list, diffs it against the
 * incoming posts by id and then by equality, and dispatches only the rows that changed. The
 * highlight for AppPreferences.progressTrainDay is read at bind time, so it refreshes only when
 * that row is rebound. Taps and long presses hand the bound Post to the optional listeners.
 */
package liem.namchin.push_upsprofive

import android.content.Context
import android.graphics.Color
import android.support.v7.util.DiffUtil
import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import java.util.ArrayList
import java.util.Calendar

import liem.namchin.push_upsprofive.db.Post
import liem.namchin.push_upsprofive.db.PostDao
import liem.namchin.push_upsprofive.refs.AppPreferences

class Main3SelectAdapter(
        private val context: Context,
        private var onButtonClickListener: OnItemButtonClickListener?,
        private var onButtonLongClickListener: OnItemButtonLongClickListener?
) : RecyclerView.Adapter<Main3SelectAdapter.PostViewHolder>() {
    /**
     * Set to an empty ArrayList in init, so setData copies new posts into this list instead of
     * keeping the caller's list.
     */
    private var data: MutableList<Post>?
    private val layoutInflater: LayoutInflater
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PostViewHolder {
        val itemView: View = this.layoutInflater.inflate(R.layout.item, parent, false)
        return PostViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return this.data!!.size
    }

    override fun onBindViewHolder(viewHolder: PostViewHolder, position: Int) {
        viewHolder.bind(this.data!![position], position + 1)
    }

    fun setData(newData: MutableList<Post>) {
        val oldData = this.data
        if (oldData != null) {
            // The diff is computed while oldData still holds the previous posts, because clearing
            // it first would make the callback compare the new list against an empty one.
            val diffResult: DiffUtil.DiffResult = DiffUtil.calculateDiff(PostDiffCallback(oldData, newData))
            oldData.clear()
            oldData.addAll(newData)
            // Dispatching after the copy lets the RecyclerView see the updated list when it asks
            // for the changed rows.
            diffResult.dispatchUpdatesTo(this)
        } else {
            this.data = newData
        }
    }

    interface OnItemButtonClickListener {
        fun onButtonClicked(post: Post)
    }

    interface OnItemButtonLongClickListener {
        fun onButtonLongClicked(post: Post)
    }

    inner class PostViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tv1: TextView
        private val tv2: TextView
        fun bind(post: Post?, position: Int) {
            if (post != null) {
                if(post.type == PostDao.type_user_saved){

                    // Dates are compared as dd/MM/yyyy strings. A post saved yesterday at 21:05
                    // shows "YESTERDAY\n21:05", and anything older shows the date with a two-digit
                    // year.
                    val c = Calendar.getInstance()
                    val todayDate:String = Tools.getStringDate(c.timeInMillis, "dd/MM/yyyy")
                    c.add(Calendar.DAY_OF_YEAR,-1)//yesterday
                    val yesterdayDate:String = Tools.getStringDate(c.timeInMillis, "dd/MM/yyyy")
                    val savedDate:String = Tools.getStringDate(post.date_saved, "dd/MM/yyyy")
                    val today:String
                    if(todayDate == savedDate){
                        today = "TODAY\n${Tools.getStringDate(post.date_saved, "HH:mm")}"
                    }
                    else if(savedDate == yesterdayDate){
                        today = "YESTERDAY\n${Tools.getStringDate(post.date_saved, "HH:mm")}"
                    }
                    else{
                        today = Tools.getStringDate(post.date_saved, "dd/MM/yy\nHH:mm")
                    }

                    this.tv1.text = today
                    // Days below 300 belong to the 100 Training program, and from 300 on the
                    // offset is removed, so day 305 shows "DMC Challenge - Day 5".
                    val myPost = "${if (post.day < 300) "100 Training - Day ${post.day}" else "DMC Challenge - Day ${post.day - 300}"}\n${post.note}"
                    val s = SpannableString(myPost)
                    s.setSpan(RelativeSizeSpan(0.6f),0,s.indexOf("\nT"),0)
                    // The black colour covers only the heading line before the first newline.
                    s.setSpan(ForegroundColorSpan(Color.BLACK), 0, s.indexOf("\n"), 0)
                    this.tv2.text = s

                }
                else{
                    // Days below 11 are Easy, 11 to 29 are Medium and 30 upward are Difficult, and
                    // the label after the newline is drawn at 0.7 size.
                    if(post.day < 11){
                        val s = SpannableString("Day ${post.day}" + "\nEasy \u2b50")
                        s.setSpan(RelativeSizeSpan(0.7f),s.indexOf("\n"),s.length,0)
                        this.tv1.text = s
                    }
                    else if(post.day < 30){
                        val s = SpannableString("Day ${post.day}" + "\nMedium \u2b50\u2b50")
                        s.setSpan(RelativeSizeSpan(0.7f),s.indexOf("\n"),s.length,0)
                        s.setSpan(ForegroundColorSpan(Color.BLACK), 0, s.indexOf("\n"), 0)
                        this.tv1.text = s
                    }
                    else{
                        val s = SpannableString("Day ${post.day}" + "\nDifficult \u2b50\u2b50\u2b50")
                        s.setSpan(RelativeSizeSpan(0.7f),s.indexOf("\n"),s.length,0)
                        s.setSpan(ForegroundColorSpan(Color.BLUE), 0, s.indexOf("\n"), 0)
                        this.tv1.text = s
                    }
                    // The row whose day is one past progressTrainDay is marked: for example,
                    // progressTrainDay 4 highlights Day 5 with the done icon, black reps and the
                    // noti_select_day background.
                    if((post.day-1) == AppPreferences.progressTrainDay){
                        this.tv2.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_done_black_24dp, 0)
                        val rep = "${post.one} - ${post.two} - ${post.three} - ${post.four} - ${post.five} "
                        val ss = SpannableString(rep)
                        ss.setSpan(ForegroundColorSpan(Color.BLACK), 0, ss.length, 0)
                        this.tv2.text = ss
                        itemView.setBackgroundResource(R.color.noti_select_day)

                    }
                    else{
                        // Clearing the icon and background is needed because view holders are
                        // reused, so a row bound after a highlighted one would otherwise keep that
                        // marking.
                        this.tv2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                        this.itemView.setBackgroundResource(android.R.color.transparent)
                        this.tv2.text = "${post.one} - ${post.two} - ${post.three} - ${post.four} - ${post.five}     "
                    }

                }
                itemView.setOnClickListener { this@Main3SelectAdapter.onButtonClickListener?.onButtonClicked(post) }
                itemView.setOnLongClickListener {
                    this@Main3SelectAdapter.onButtonLongClickListener?.onButtonLongClicked(post)
                    // Returning false leaves the long press unconsumed.
                    false
                }
            }
        }

        init {
            this.tv1 = itemView.findViewById(R.id.text1)
            this.tv2 = itemView.findViewById(R.id.text2)
        }
    }

    class PostDiffCallback(private val oldPosts: List<Post>, private val newPosts: List<Post>) : DiffUtil.Callback() {
        override fun getOldListSize(): Int {
            return this.oldPosts.size
        }

        override fun getNewListSize(): Int {
            return this.newPosts.size
        }

        /**
         * Rows count as the same item when their ids match, and areContentsTheSame then decides
         * through Post equality whether a change is dispatched for that row.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return this.oldPosts[oldItemPosition].id == this.newPosts[newItemPosition].id
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return this.oldPosts[oldItemPosition] == this.newPosts[newItemPosition]
        }
    }

    init {
        this.data = ArrayList()
        this.layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    }
}
