/*
 * Shows and removes an ongoing notification that tells the user the app is using their location.
 * On Android O and later, the constructor registers the "default" channel first, because the
 * builder posts to that channel. The notification manager is looked up lazily and cached in a
 * field. showNotification and cancelNotification both use id 0, so each new post replaces the one
 * shown and a cancel removes it. Tapping the notification opens MainActivity.
 */
package admin.sharedbikes.bloom.core.location

import admin.sharedbikes.bloom.R
import admin.sharedbikes.bloom.activity.MainActivity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Context.NOTIFICATION_SERVICE
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.support.v4.app.TaskStackBuilder

/**
 * Class to process location results.
 */
class LocationResultHelper internal constructor(private val mContext: Context) {
        /**
         * Null until the first getNotificationManager call, then it holds the cached system
         * service.
         */
        private var mNotificationManager: NotificationManager? = null

        /**
         * Runs for every new helper. The receiver and the service build a fresh helper for each
         * result, so this creates the same channel id again each time.
         */
        init {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        val notificationChannel = NotificationChannel(
                                PRIMARY_CHANNEL,
                                PRIMARY_CHANNEL,
                                NotificationManager.IMPORTANCE_DEFAULT
                        )

                        // Configure the notification channel.
                        notificationChannel.setLightColor(Color.GREEN)

                        // On a secure lock screen, the notification appears without its content.
                        notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE

                        // A null sound makes the channel silent, so repeated posts do not play a
                        // sound. After a channel exists on a device, the app cannot change its
                        // sound or importance by code.
                        notificationChannel.setSound(null, null)

                        getNotificationManager()?.createNotificationChannel(notificationChannel)
                }
        }

        /**
         * Fetches the service only on first use. The init block and the two public methods all go
         * through this.
         */
        private fun getNotificationManager(): NotificationManager? {
                if (mNotificationManager == null) {
                        mNotificationManager =
                                mContext.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                }
                return mNotificationManager
        }

        /**
         * Uses id 0, the same id showNotification posts with, so this removes that notification.
         */
        fun cancelNotification() {
                getNotificationManager()?.cancel(0)
        }

        /**
         * Displays a notification with the location results.
         */
        internal fun showNotification() {
                // Create an explicit content Intent that starts the main Activity.
                val notificationIntent = Intent(mContext, MainActivity::class.java)
                // ACTION_MAIN with CATEGORY_LAUNCHER makes this intent look like a launch from the
                // home screen.
                notificationIntent.action = Intent.ACTION_MAIN
                notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER)
                // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity: activities above it are
                // closed and it gets the intent through onNewIntent instead of being created
                // again.
                notificationIntent.addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                                or Intent.FLAG_ACTIVITY_SINGLE_TOP
                )

                // Construct a task stack.
                val stackBuilder = TaskStackBuilder.create(mContext)

                // Add the main Activity to the task stack as the parent.
                stackBuilder.addNextIntent(notificationIntent)

                // Get a PendingIntent that opens the main Activity.
                val notificationPendingIntent =
                        PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)

                // Get a notification builder.
                val builder =
                        NotificationCompat.Builder(mContext, PRIMARY_CHANNEL)

                // Define the notification settings.
                builder.setContentTitle(mContext.getString(R.string.app_name))
                        .setContentText("${mContext.getString(R.string.app_name)} is using your location")
                        .setSmallIcon(
                                R.mipmap.ic_launcher
                        )
                        .setAutoCancel(false)
                        .setOngoing(true)
                        .setContentIntent(notificationPendingIntent)

                // Issue the notification.
                getNotificationManager()?.notify(0, builder.build())
        }

        /**
         * The same string serves as both the channel id and the name the user sees.
         */
        companion object {
                private const val PRIMARY_CHANNEL = "default"
        }
}
