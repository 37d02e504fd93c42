/*
 * Shows the help screen with the p1 guide drawable, decoded downsampled to a square of
 * AppPreferences.width on each side, and ends the activity when close is called.
 */
package liem.namchin.push_upsprofive

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageView

import liem.namchin.push_upsprofive.refs.AppPreferences

class HelpActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)
        val view:ImageView = this.findViewById(R.id.guideImage)
        view.setImageBitmap(Tools.decodeSampledBitmapFromResourceDrawable(resources,R.drawable.p1,AppPreferences.width,AppPreferences.width))
    }

    fun close(v:View){
        finish()
    }
}
