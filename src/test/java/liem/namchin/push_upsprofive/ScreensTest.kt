/*
 * Robolectric tests of the premium About screen, the help guide, the body photo list and the
 * notification helper. BillingClient.ownedPurchases is a shared static list that decides whether a
 * purchase is found, so it is cleared after each test. MediaScanner is registered under
 * MediaStore's authority to answer the provider call made when a photo is taken.
 */
package liem.namchin.push_upsprofive

import android.Manifest
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface.BUTTON_POSITIVE
import android.database.Cursor
import android.os.Build
import android.os.Bundle
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import java.io.File
import liem.namchin.push_upsprofive.refs.AppPreferences
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** The device's media provider, which Android asks to scan a file handed to the camera; it names the file itself. */
class MediaScanner : ContentProvider() {
    override fun onCreate() = true
    /**
     * Any method is answered with the path in arg wrapped as a file Uri under EXTRA_STREAM; a null
     * arg throws.
     */
    override fun call(method: String, arg: String?, extras: Bundle?) =
        Bundle().apply { putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(File(arg!!))) }
    /**
     * The remaining operations store nothing and return null or 0.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * Without this, purchases added in one test would unlock premium in every later test.
     */
    @After
    fun unpaid() = BillingClient.ownedPurchases.clear()

    private fun openAbout(): AboutActivity {
        val home = launchHome().get()
        // Launch queued the welcome screen, so the queue is cleared before the upgrade button's
        // intent is read.
        shadowOf(home).clearNextStartedActivities()
        home.findViewById<View>(R.id.imageButtonUpgrade).performClick()
        return open(started(home))
    }

    @Test
    fun aboutStaysLockedThroughTheStandInAndSaysWhenOffline() {
        val about = openAbout()
        assertEquals("Thanks for using our app!\nPremium: LOCK\n\n\n", text(about, R.id.version))
        // Without a purchase, the button keeps its Upgrade Premium label and the asserted value is
        // stored in aboutBuy.
        click(about, "Upgrade Premium")
        assertEquals("RN2761LIEM", AppPreferences.aboutBuy)
        assertEquals("Upgrade Premium", text(about, R.id.upgrade))
        // With no active network, the next tap only shows the no internet toast.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        click(about, "Upgrade Premium")
        assertEquals("no internet", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun reportedPurchaseUnlocksPremiumEverywhere() {
        val about = openAbout()
        // The purchase is added before the tap, so the tap finds an owned purchase and clears both
        // texts.
        BillingClient.ownedPurchases.add(Purchase("pro"))
        click(about, "Upgrade Premium")
        assertEquals("Purchased! Thanks!", ShadowToast.getTextOfLatestToast())
        assertEquals("", text(about, R.id.upgrade))
        assertEquals("", text(about, R.id.version))

        // keep holds the database. Premium hides the upgrade button and lifts the gates that
        // HomeTest shows at day 25 and at challenge progress 7.
        val home = launchHome(keep = true).get()
        assertEquals(View.GONE, home.findViewById<View>(R.id.imageButtonUpgrade).visibility)
        shadowOf(home).clearNextStartedActivities()
        AppPreferences.progressTrainDay = 30
        click(home, "100 Push-ups")
        assertEquals(MainTraining100Activity::class.java.name, started(home).component!!.className)
        AppPreferences.progressDevil = 10
        // The first tap switches the view and the second opens the challenge.
        click(home, "300 a day")
        click(home, "300 a day")
        assertEquals(MainDevilMayCryChallengeActivity::class.java.name, started(home).component!!.className)
    }

    @Test
    fun helpShowsTheGuideSizedToTheScreenAndCloses() {
        val home = launchHome().get()
        // With width 100 stored before Help opens, the guide bitmap comes out 180 pixels wide.
        AppPreferences.width = 100
        home.onMenuItemClick(org.robolectric.fakes.RoboMenuItem(R.id.help))
        val help = open<HelpActivity>(started(home))
        val guide = (help.findViewById<ImageView>(R.id.guideImage).drawable as BitmapDrawable).bitmap
        assertEquals(180, guide.width)
        click(help, "Close")
        assertTrue(help.isFinishing)
    }

    @Test
    fun bodyPhotosAreListedNewestFirstTakenWithPermissionAndDeleted() {
        // Photos live in this folder, named by their millisecond timestamps, which the list turns
        // into dates.
        val dir = File(Environment.getExternalStorageDirectory(), "PushUpsProBodyPhotos").apply { mkdirs() }
        File(dir, "1700000000000").writeText("photo")
        File(dir, "1700090000000").writeText("photo")
        val home = launchHome().get()
        shadowOf(home).clearNextStartedActivities()
        click(home, "Photos")
        val controller = build<BodyImageActivity>(started(home)).setup()
        val photos = controller.get()
        // The list runs newest first and numbers from the count down: the later timestamp is 2 and
        // the earlier is 1.
        assertEquals("2\n" + Tools.getStringDate(1700090000000, "HH:mm EEE\ndd MMM yyyy"), row(photos, 0).findViewById<TextView>(R.id.textView).text.toString())
        assertEquals("1\n" + Tools.getStringDate(1700000000000, "HH:mm EEE\ndd MMM yyyy"), row(photos, 1).findViewById<TextView>(R.id.textView).text.toString())

        // Without the storage permission, the first tap requests it and shows a toast.
        click(photos, "Take photo")
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(photos).lastRequestedPermission.requestedPermissions[0])
        assertEquals("Please allow the application to access Storage, photos, media, and files.", ShadowToast.getTextOfLatestToast())
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The media provider is registered before the second tap so the call made for the new
        // photo file gets an answer.
        Robolectric.buildContentProvider(MediaScanner::class.java).create(MediaStore.AUTHORITY)
        click(photos, "Take photo")
        val camera = shadowOf(photos).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // The camera is told to write into the photos folder. Writing that file and resuming the
        // screen lists three photos.
        val shot = File(camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.path!!)
        assertEquals(dir.absolutePath, shot.parent)
        shot.writeText("photo")
        controller.pause().resume()
        assertEquals(3, rows(photos))

        // Row 2 is the oldest photo; confirming the delete removes its file.
        row(photos, 2).performLongClick()
        press(BUTTON_POSITIVE)
        assertFalse(File(dir, "1700000000000").exists())
    }

    @Test
    fun notificationOpensTheGivenScreenWithItsExtras() {
        Tools.showNotification(app, 123L, "Title", "Text", "Note", 7, HelpActivity::class.java)
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        val notification = manager.getNotification(7)
        // The notification is posted on the primary channel, which the helper also creates.
        assertEquals(Tools.NotificationHelper.PRIMARY_CHANNEL, notification.channelId)
        assertTrue(manager.notificationChannels.any { it.id == notification.channelId })
        // The tap intent opens the given screen and carries the title, note, id and date under the
        // keys t1, tNote, id and date.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(HelpActivity::class.java.name, tap.component!!.className)
        assertEquals("Title", tap.getStringExtra("t1"))
        assertEquals("Note", tap.getStringExtra("tNote"))
        assertEquals(7, tap.getIntExtra("id", 0))
        assertEquals(123L, tap.getLongExtra("date", 0))

        // a later notification, and before API 26 one without a channel, keep earlier ones' extras
        Tools.showNotification(app, 456L, "Later", "Text", "Note", 8, HelpActivity::class.java)
        // SDK_INT 25 sends notifications 9 and 10 down the path without a channel; it is set back
        // to 35 afterwards.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 25)
        Tools.showNotification(app, 1L, "Old", "Text", "Note", 9, HelpActivity::class.java)
        Tools.showNotification(app, 2L, "Older", "Text", "Note", 10, HelpActivity::class.java)
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        // The first notification's intent still holds its own title, and notification 9's latest
        // intent holds its own id.
        assertEquals("Title", shadowOf(notification.contentIntent).savedIntent.getStringExtra("t1"))
        assertEquals(9, shadowOf(manager.getNotification(9).contentIntent).savedIntents.last().getIntExtra("id", 0))
    }
}
