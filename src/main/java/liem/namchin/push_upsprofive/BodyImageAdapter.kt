/*
 * Displays body photos in a RecyclerView, where each entry is a millisecond timestamp string that
 * also names its photo file under PushUpsProBodyPhotos on external storage. setData replaces the
 * whole array. Each bound row shows a countdown number, the formatted date and a downscaled
 * bitmap, and passes its raw entry to the optional click listeners.
 */
package liem.namchin.push_upsprofive

import android.content.Context
import android.os.Environment
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import liem.namchin.push_upsprofive.refs.AppPreferences

class BodyImageAdapter(
        private val context: Context,
        private var onButtonClickListener: OnItemButtonClickListener?,
        private var onButtonLongClickListener: OnItemButtonLongClickListener?
) : RecyclerView.Adapter<BodyImageAdapter.PostViewHolder>() {
    private var data: Array<String>
    private val layoutInflater: LayoutInflater
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PostViewHolder {
        val itemView: View = this.layoutInflater.inflate(R.layout.item2, parent, false)
        return PostViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return this.data.size
    }

    override fun onBindViewHolder(viewHolder: PostViewHolder, position: Int) {
        // Rows count down from the end: with 4 entries, position 0 shows 4 and position 3 shows 1.
        viewHolder.bind(this.data[position], data.size-position)
    }

    fun setData(newData: Array<String>) {
        this.data = newData
        // The full refresh rebinds every row, because no per-item change is worked out.
        this.notifyDataSetChanged()
    }

    interface OnItemButtonClickListener {
        fun onButtonClicked(post: String)
    }

    interface OnItemButtonLongClickListener {
        fun onButtonLongClicked(post: String)
    }

    inner class PostViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tv: TextView
        private val imv:ImageView
        fun bind(post: String, position: Int) {
            itemView.setOnClickListener { this@BodyImageAdapter.onButtonClickListener?.onButtonClicked(post) }
            itemView.setOnLongClickListener {
                this@BodyImageAdapter.onButtonLongClickListener?.onButtonLongClicked(post)
                // Returning false leaves the long press unconsumed.
                false
            }
            try {
                // toLong fails here on a non-numeric entry, so neither the text nor the image is
                // set, and a reused row keeps what it showed before.
                tv.text = position.toString() + "\n" + Tools.getStringDate(post.toLong(), "HH:mm EEE\ndd MMM yyyy")
                imv.layoutParams.height = AppPreferences.height/2
                // The bitmap is decoded against AppPreferences.width and half of
                // AppPreferences.height, which matches the view height set just above.
                imv.setImageBitmap(Tools.decodeSampledBitmapFromResource(Environment.getExternalStorageDirectory().absolutePath + "/PushUpsProBodyPhotos/" + post, AppPreferences.width,AppPreferences.height / 2))
            }
            catch (e:Exception){
                // entries that are not a timestamp or whose photo can't be loaded are left as they are
            }
        }

        init {
            tv = itemView.findViewById(R.id.textView)
            imv = itemView.findViewById(R.id.imageView)
        }
    }

    init {
        this.data = emptyArray()
        this.layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    }
}
