/*
 * Handles location broadcasts. It stores the last location of each result in Preference and posts
 * or refreshes the ongoing location notification.
 */
package admin.sharedbikes.bloom.core.location

import admin.sharedbikes.bloom.core.Preference
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.LocationResult

/**
 * Receiver for handling location updates.
 */
class LocationUpdatesBroadcastReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent?) {
                if (intent != null) {
                        val action = intent.action

                        // Only this action is handled. The registered PendingIntent must use this
                        // same string, which also equals the value in
                        // LocationUpdatesIntentService.
                        if (ACTION_PROCESS_UPDATES == action) {
                                val result = LocationResult.extractResult(intent)
                                // extractResult gives null when the intent has no location result.
                                // In that case nothing is saved and no notification is shown.
                                if (result != null) {
                                        // A result can hold a batch of locations, but only the
                                        // last one is stored.
                                        Preference.getInstance().saveLocation(result.lastLocation)
                                        LocationResultHelper(context).showNotification()
                                }
                        }
                }
        }

        companion object {
                private const val TAG = "LUBroadcastReceiver"

                val ACTION_PROCESS_UPDATES =
                        "com.google.android.gms.location.sample.backgroundlocationupdates.action" + ".PROCESS_UPDATES"
        }
}
