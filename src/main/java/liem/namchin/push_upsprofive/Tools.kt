/*
 * Static helpers for showing toasts, formatting and parsing dates in the device's default locale,
 * decoding downscaled bitmaps and posting tap-to-open notifications. Bitmap decoding runs in two
 * passes: it reads only the image bounds, picks a power-of-two sample size, then decodes.
 * Notifications branch on API level: API 26 and up goes through NotificationHelper, which
 * registers a channel before posting, while older releases build with NotificationCompat and a
 * TaskStackBuilder. Both paths put the same extras into an Intent for the target activity class
 * and use the caller's id as both the notification id and the PendingIntent request code.
 */
package liem.namchin.push_upsprofive

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.support.annotation.RequiresApi
import android.support.v4.app.NotificationCompat
import android.support.v4.app.TaskStackBuilder
import android.util.Log
import android.widget.Toast
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class Tools {

  companion object {

    /**
     * Patterns for getStringDate and getLongDate; timeFormat2 and timeFormat6 contain a newline,
     * so their output spans two lines.
     */
    const val timeFormat1 = "HH:mm EEE, dd MMM yyyy"
    const val timeFormat2 = "HH:mm EEE\ndd MMM yyyy"
    const val timeFormat3 = "MMM dd, HH:mm"
    const val timeFormat4 = "MMM dd, yyyy"
    const val timeFormat5 = "MMM dd, EEEE"
    const val timeFormat6 = "dd/MM/yy\nHH:mm"

    fun toast(context: Context, text: CharSequence, time: Int = Toast.LENGTH_SHORT) {
      Toast.makeText(context, text, time).show()
    }


    /**
     * A null time is formatted as epoch 0, shown in the device's default time zone rather than
     * UTC.
     */
    fun getStringDate(timeMillisecond: Long?, stringDateFormat: String): String {
      val date = Date(timeMillisecond ?: 0)
      val sdf = SimpleDateFormat(stringDateFormat, Locale.getDefault())
      return sdf.format(date)
    }

    /**
     * Only ParseException is caught and turned into returnWhenError; because that parameter comes
     * first, callers pass time and format by name to keep the default.
     */
    fun getLongDate(returnWhenError: Long = 0, time: String, format: String): Long {
      return try {
        SimpleDateFormat(format, Locale.getDefault()).parse(time).time
      } catch (e: ParseException) {
        returnWhenError
      }
    }


    /**
     * Returns the largest power of two that keeps both decoded sides at or above the request, e.g.
     * 4000x3000 to 500x500: halves are 2000x1500, giving 2, then 4, then stopping because
     * 1500/4=375<500, so it returns 4 and decodes 1000x750.
     */
    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
      // Raw height and width of image
      val height = options.outHeight
      val width = options.outWidth
      var inSampleSize = 1

      // If neither side exceeds the request, the sample size stays 1 and the image is decoded at
      // full size.
      if (height > reqHeight || width > reqWidth) {
        val halfHeight = height / 2
        val halfWidth = width / 2

        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
        // height and width larger than the requested height and width.
        while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
          inSampleSize *= 2
        }
      }

      return inSampleSize
    }

    /**
     * res is passed to decodeFile, so it is a file path.
     */
    internal fun decodeSampledBitmapFromResource(res: String, reqWidth: Int, reqHeight: Int): Bitmap {

      // First decode with inJustDecodeBounds=true to check dimensions
      val options = BitmapFactory.Options()
      // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and allocates no
      // pixels; calculateInSampleSize needs those values.
      options.inJustDecodeBounds = true
      BitmapFactory.decodeFile(res, options)

      // Calculate inSampleSize
      options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)

      // Decode bitmap with inSampleSize set
      options.inJustDecodeBounds = false
      return BitmapFactory.decodeFile(res, options)
    }

    /**
     * Same two-pass decode as decodeSampledBitmapFromResource, but reading a drawable resource by
     * id.
     */
    internal fun decodeSampledBitmapFromResourceDrawable(res: Resources, resId: Int, reqWidth: Int, reqHeight: Int): Bitmap {

      // First decode with inJustDecodeBounds=true to check dimensions
      val options = BitmapFactory.Options()
      options.inJustDecodeBounds = true
      BitmapFactory.decodeResource(res, resId, options)

      // Calculate inSampleSize
      options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)

      // Decode bitmap with inSampleSize set
      options.inJustDecodeBounds = false
      return BitmapFactory.decodeResource(res, resId, options)
    }

    // id cho thêm vô để dùng key cho num không bị trùng
    fun showNotification(context: Context, dateKichhoat: Long, title: String, text: String,textNote: String, id: Int, lop: Class<*> = MainActivity::class.java) {
      // API 26 and up requires a channel, so NotificationHelper creates one before posting;
      // reposting with the same id replaces the notification already shown under that id.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val notificationHelper = NotificationHelper(context, lop)
        val nb = notificationHelper.getNotification1(title, text,textNote, dateKichhoat, id)
        notificationHelper.notify(id, nb)
      } else {
        // This builder has no channel; vibration comes from the defaults, sound is switched off
        // and max priority lets older releases show it as heads-up.
        val notification = NotificationCompat.Builder(context)
            .setSmallIcon(R.mipmap.ic_launcher_round)
            .setContentTitle(title)
            .setContentText(text)
            .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
           .setSound(null)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_MAX)
        // Same extra keys as getNotification1, so the opened activity receives the same data on
        // either API level.
        val resultIntent = Intent(context, lop)


        Log.d("onrece putt id notify", "$id  mmmmm")
        resultIntent.putExtra("t1", title)
        resultIntent.putExtra("t2", text)
        resultIntent.putExtra("tNote", textNote)
        resultIntent.putExtra("id", id)
        resultIntent.putExtra("date", dateKichhoat)
        // CLEAR_TOP means an existing instance of lop in the task is brought forward and the
        // activities above it are finished.
        resultIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        // addParentStack inserts lop's manifest-declared parent activities, so pressing Back from
        // the opened screen goes to them.
        val stackBuilder = TaskStackBuilder.create(context)
        stackBuilder.addParentStack(lop)
        stackBuilder.addNextIntent(resultIntent)
        // The notification id is the request code, so each notification keeps its own
        // PendingIntent and extras; FLAG_UPDATE_CURRENT refreshes only one shown again with that id.
        val resultPendingIntent = stackBuilder.getPendingIntent(id, PendingIntent.FLAG_UPDATE_CURRENT)
        notification.setContentIntent(resultPendingIntent)
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(id, notification.build())
      }
    }

    /**
     * Milliseconds per day; the division truncates toward zero, so 36 hours gives 1, and if
     * smallDay is later, minus 36 hours gives -1.
     */
    fun calculatorDayBetween(bigDay: Long, smallDay: Long): Int {
      return ((bigDay - smallDay) / 86400000.toFloat()).toInt()
    }
  }

  // class phụ kia
  @RequiresApi(api = Build.VERSION_CODES.O)
  class NotificationHelper(ctx: Context, private val lop: Class<*>) : ContextWrapper(ctx) {

    /**
     * Channel id shared by the channel and every builder; the private setter keeps it read-only
     * outside.
     */
    companion object {
      var PRIMARY_CHANNEL = "default"
        private set
    }

    /**
     * Filled on first use by getManager and reused after that.
     */
    private var manager: NotificationManager? = null
    private val ctx: Context

    /**
     * Runs each time a helper is built; once a channel with this id exists, the system keeps the
     * user's settings for it, so changes to light, vibration or sound here do not apply to it.
     */
    init {
      this.ctx = ctx
      val chan1 = NotificationChannel(PRIMARY_CHANNEL, "PickTasks channel",
          NotificationManager.IMPORTANCE_DEFAULT)
      chan1.lightColor = Color.GREEN
      chan1.enableVibration(true)
      chan1.setSound(null, null)
      // On a secure lock screen the notification is shown but its content is hidden.
      chan1.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
      getManager().createNotificationChannel(chan1)
    }

    /**
     * Only builds the notification; the caller posts it with notify using the same id.
     */
    fun getNotification1(title: String, text: String, textNote: String, dateKichhoat: Long, id: Int): Notification.Builder {
      val b = Notification.Builder(applicationContext, PRIMARY_CHANNEL)
          .setContentTitle(title)
          .setContentText(text)
          .setSmallIcon(smallIcon)
          .setAutoCancel(true)
      val resultIntent = Intent(ctx, lop)
      resultIntent.putExtra("t1", title)
      resultIntent.putExtra("t2", text)
      resultIntent.putExtra("tNote", textNote)
      resultIntent.putExtra("id", id)
      resultIntent.putExtra("date", dateKichhoat)
      resultIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
      // The notification id is the request code, so each notification keeps its own
      // PendingIntent, and tapping an older one opens with its own extras.
      val resultPendingIntent = PendingIntent.getActivity(
          ctx,
          id,
          resultIntent,
          PendingIntent.FLAG_UPDATE_CURRENT
      )

      b.setContentIntent(resultPendingIntent)
      return b
    }

    fun notify(id: Int, notification: Notification.Builder) {
      getManager().notify(id, notification.build())
    }

    /**
     * Lazily fetches the system service and caches it in manager.
     */
    private fun getManager(): NotificationManager {
      if (manager == null) {
        manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      }
      return manager as NotificationManager
    }

    private val smallIcon: Int
      get() = R.mipmap.ic_launcher_round
  }


}
