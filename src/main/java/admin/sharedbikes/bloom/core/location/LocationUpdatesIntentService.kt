/*
 * Does the same work as LocationUpdatesBroadcastReceiver on IntentService's worker thread. It
 * handles one intent at a time and saves the last location before refreshing the notification. The
 * service stops itself once its queue is empty.
 */
package admin.sharedbikes.bloom.core.location

import admin.sharedbikes.bloom.core.Preference
import android.app.IntentService
import android.content.Intent
import com.google.android.gms.location.LocationResult

/**
 * TAG names the worker thread.
 */
class LocationUpdatesIntentService : IntentService(TAG) {

        override fun onHandleIntent(intent: Intent?) {
                if (intent != null) {
                        val action = intent.action

                        if (ACTION_PROCESS_UPDATES == action) {
                                val result = LocationResult.extractResult(intent)
                                if (result != null) {
                                        Preference.getInstance().saveLocation(result.lastLocation)
                                        LocationResultHelper(this).showNotification()
                                }
                        }
                }
        }

        companion object {
                private val TAG = "LocationUpdatesIntentService"

                /**
                 * Internal, and the same string as the receiver's action, so either component can
                 * be the target.
                 */
                internal val ACTION_PROCESS_UPDATES =
                        "com.google.android.gms.location.sample.backgroundlocationupdates.action" + ".PROCESS_UPDATES"
        }
}
