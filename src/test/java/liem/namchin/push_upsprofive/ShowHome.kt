package liem.namchin.push_upsprofive

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.FileOutputStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command runs this launcher (it is no test): Robolectric creates the
 * application class and starts the manifest's launcher activity; the texts of the home screen are
 * printed and its picture is saved as target/home.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class ShowHome {
    @Test
    fun start() {
        val home = launchHome().get()
        idle()
        val root = home.window.decorView
        fun texts(view: View): List<String> = when (view) {
            is TextView -> listOf(view.text.toString())
            is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
        println(texts(root).filter { it.isNotBlank() }.joinToString("\n"))
        val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        FileOutputStream("target/home.png").use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
