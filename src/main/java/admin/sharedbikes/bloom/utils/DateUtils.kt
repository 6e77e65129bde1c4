/*
 * Formats a timestamp relative to now with Android's DateUtils, using the App instance as context.
 */
package admin.sharedbikes.bloom.utils

import admin.sharedbikes.bloom.App

import java.util.Date

class DateUtils {

    fun getRelativeDate(millis: Long): String {
        val date = Date(millis)

        // The difference is negative for future timestamps, so they also return "Just now".
        if (System.currentTimeMillis() - date.time < android.text.format.DateUtils.MINUTE_IN_MILLIS) return "Just now"

        return android.text.format.DateUtils.getRelativeDateTimeString(App.getInstance(), date.time, 0L, android.text.format.DateUtils.WEEK_IN_MILLIS, 0).toString()

    }
}
