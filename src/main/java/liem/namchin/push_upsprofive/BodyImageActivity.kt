/*
 * Keeps a photo log in the PushUpsProBodyPhotos folder on external storage, listing it newest
 * first and adding pictures through the camera app. onCreate stores the screen size in
 * AppPreferences once, attaches BodyImageAdapter to the RecyclerView, creates the folder when
 * storage permission is granted and loads the file names. onResume reloads the names, so a photo
 * taken through volume appears on return. Each photo is named by the capture time in epoch
 * milliseconds, so a descending sort of the names puts the newest first. A long press deletes the
 * file after confirmation and recreates the activity.
 */
package liem.namchin.push_upsprofive

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Point
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.StrictMode
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.View
import android.widget.Toast

import java.io.File
import java.util.Calendar

import kotlinx.android.synthetic.main.activity_body_image.*

import liem.namchin.push_upsprofive.refs.AppPreferences

class BodyImageActivity : AppCompatActivity(), BodyImageAdapter.OnItemButtonClickListener, BodyImageAdapter.OnItemButtonLongClickListener {

    /**
     * Short taps do nothing.
     */
    override fun onButtonClicked(post: String) {
    }

    /**
     * post is used as a file name relative to the photo folder.
     */
    override fun onButtonLongClicked(post: String) {

        val alertDialogBuilder = AlertDialog.Builder(this)
        alertDialogBuilder.setTitle("Delete image?")
        alertDialogBuilder.setMessage("Do you want to delete?")
        alertDialogBuilder.setPositiveButton(getString(R.string.delete), DialogInterface.OnClickListener { dialogInterface, i ->

            try {

                val root = Environment.getExternalStorageDirectory()
                val path = root.absolutePath + "/PushUpsProBodyPhotos/" + post
                val file = File(path)
                // recreate runs whether or not the delete succeeds and rebuilds the list through
                // onCreate.
                file.delete()
                recreate()

            }catch (e: Exception){

            }

        })
        // Cancel only closes the dialog.
        alertDialogBuilder.setNeutralButton(getString(R.string.cancel), DialogInterface.OnClickListener { dialog, id ->
        })

        alertDialogBuilder.show()
    }

    private lateinit var hAdapter: BodyImageAdapter
    val REQUEST_IMAGE = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_body_image)
        // Measures the display only while the stored width is 0.
        if (AppPreferences.width == 0) {
            val display = windowManager.defaultDisplay
            val size = Point()
            display.getSize(size)
            AppPreferences.width = size.x
            AppPreferences.height = size.y
        }
        hAdapter = BodyImageAdapter(this, this, this)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // Tells the RecyclerView that changes to its items do not change its own size.
        recyclerView.setHasFixedSize(true)
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.adapter = hAdapter
        try {
            // Without permission this starts the request dialog and skips creating the folder, so
            // the listing below may find no folder.
            if (isStoragePermissionGranted()) {
                val root = Environment.getExternalStorageDirectory()
                val dir = File(root, "/PushUpsProBodyPhotos/")
                if (!dir.exists()) {
                    dir.mkdirs()
                }
            }

            val root = Environment.getExternalStorageDirectory()
            val path = root.absolutePath + "/PushUpsProBodyPhotos/"
            // list() returns null when the folder is missing; the sort call then throws and the
            // catch leaves the adapter without new data.
            val files = File(path).list()
            // Names are millisecond strings of equal length, so text order matches time order:
            // "1700000000000" comes before "1600000000000".
            val sorted = files.sortedArrayDescending()

            hAdapter.setData(sorted)
        }catch (e: Exception){

        }
    }



    /**
     * On API 23 and above, a missing grant starts the request with code 1 and returns false at
     * once, before the user answers; older versions return true.
     */
    private fun isStoragePermissionGranted(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                true
            } else {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
                false
            }
        } else {
            true
        }
    }

    override fun onResume() {
        super.onResume()
        try {

            val root = Environment.getExternalStorageDirectory()
            val path = root.absolutePath + "/PushUpsProBodyPhotos/"
            // Same listing as onCreate, repeated so photos saved by the camera show up after
            // returning.
            val files = File(path).list()
            val sorted = files.sortedArrayDescending()

            hAdapter.setData(sorted)
        }catch (e: Exception){

        }
    }

    /**
     * Camera button handler; it takes a photo only when storage permission is granted.
     */
    fun volume(v: View){

        val isGranted: Boolean = isStoragePermissionGranted()

        if(isGranted){

            // An empty VM policy lets the camera receive a file:// output URI
            val builder = StrictMode.VmPolicy.Builder()
            // This sets the VM policy for the whole process, not just for this intent.
            StrictMode.setVmPolicy(builder.build())

            val root = Environment.getExternalStorageDirectory()
            val dir = File(root, "/PushUpsProBodyPhotos/")
            if (!dir.exists()) {
                dir.mkdirs()
            } else {
                Log.d("error", "dir. already exists")
            }
            try {
                val path = root.absolutePath + "/PushUpsProBodyPhotos/"
                val calendar = Calendar.getInstance()
                // Capture time in milliseconds, with no extension, keeps names unique per
                // millisecond and sortable.
                val fileName = calendar.timeInMillis.toString()
                val f = File(path, fileName)
                val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f))
                // If no app handles the capture intent, the exception is caught and nothing
                // happens.
                startActivityForResult(captureIntent, REQUEST_IMAGE)
            }catch (e: ActivityNotFoundException){}

        }else{
            // On API 23 and above the permission dialog is already up alongside this message.
            Tools.toast(this, "Please allow the application to access Storage, photos, media, and files.", Toast.LENGTH_LONG)
        }

    }

    fun close(v: View){
        finish()
    }
}
