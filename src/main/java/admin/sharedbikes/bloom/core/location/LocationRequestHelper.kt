/*
 * Stores whether location updates have been requested as one boolean flag in the default shared
 * preferences, so the flag outlasts the process. Both functions use the same key.
 */
package admin.sharedbikes.bloom.core.location

import android.content.Context
import android.preference.PreferenceManager

internal class LocationRequestHelper {
        companion object {
                private const val KEY_LOCATION_UPDATES_REQUESTED = "location-updates-requested"

                /**
                 * apply() writes to disk in the background, but a getRequesting call made straight
                 * after already sees the new value.
                 */
                fun setRequesting(context: Context?, value: Boolean) =
                        PreferenceManager.getDefaultSharedPreferences(context).edit()
                                .putBoolean(KEY_LOCATION_UPDATES_REQUESTED, value)
                                .apply()

                /**
                 * Returns false if the flag was never stored.
                 */
                fun getRequesting(context: Context): Boolean =
                        PreferenceManager.getDefaultSharedPreferences(context)
                                .getBoolean(KEY_LOCATION_UPDATES_REQUESTED, false)
        }
}
