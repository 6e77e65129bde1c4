/*
 * Checks MechanicalLockActivity's location flow. With permission and providers on, it starts
 * updates that arrive through LocationUpdatesBroadcastReceiver's PendingIntent. Without permission
 * it asks for it, and with providers off it waits for the settings check's result. Progress is
 * read from messages logged under the "Bloom" tag. The first test sends a LocationResult through
 * the app's own PendingIntent and checks the location saved in Preference and notification 0,
 * which is gone once the screen is destroyed. The second walks the denied, interrupted-prompt and
 * providers-off cases until the settings result brings services ready.
 */
package admin.sharedbikes.bloom.mech

import admin.sharedbikes.bloom.JobTest
import admin.sharedbikes.bloom.activity.MechanicalLockActivity
import admin.sharedbikes.bloom.core.Preference
import admin.sharedbikes.bloom.core.location.LocationUpdatesBroadcastReceiver
import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.location.LocationResult
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

class LocationTest : JobTest() {
    /**
     * True when any message logged under the "Bloom" tag equals the text exactly.
     */
    private fun logged(text: String) = ShadowLog.getLogsForTag("Bloom").any { it.msg == text }

    private fun providersOn() {
        val locations = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
    }

    /**
     * With FLAG_NO_CREATE, Android returns the PendingIntent already made for this receiver,
     * action and request code 0, or null if none exists, so the !! below fails unless the screen
     * requested updates.
     */
    private fun updates() = PendingIntent.getBroadcast(app, 0, Intent(app, LocationUpdatesBroadcastReceiver::class.java)
            .setAction(LocationUpdatesBroadcastReceiver.ACTION_PROCESS_UPDATES), PendingIntent.FLAG_NO_CREATE)

    @Test
    fun grantedScreenStartsUpdatesAndGetsDeliveredLocations() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        providersOn()
        // setup() takes the screen through resume, where with permission and providers on it logs
        // that location services are ready.
        val screen = Robolectric.buildActivity(MechanicalLockActivity::class.java).setup()
        assertTrue(logged("on location services ready"))

        // The fix is wrapped in a LocationResult extra and sent through the app's PendingIntent,
        // so it reaches the receiver as a delivered update would.
        val fix = Location("fused")
        fix.latitude = 52.3791
        fix.longitude = 4.9003
        // The host's part: play services send the app's PendingIntent filled in with the result.
        updates()!!.send(app, 0, Intent().putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(listOf(fix))))
        waitUntil { logged("on location changed") }
        // The saved location must match the sent fix exactly, as a LatLng.
        assertEquals(LatLng(52.3791, 4.9003), Preference.instance.location)
        val notices = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        assertTrue(shadowOf(notices.getNotification(0)).contentText.endsWith("is using your location"))

        screen.pause().stop().destroy()
        // Destroying the screen must remove notification 0 again.
        assertNull(notices.getNotification(0))
    }

    @Test
    fun withoutPermissionItAsksForItAndWithProvidersOffForLocation() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        providersOn()
        val denied = Robolectric.buildActivity(MechanicalLockActivity::class.java).setup().get()
        // The screen's permission request is read from the shadow; it must name fine location
        // first.
        val ask = shadowOf(denied).lastRequestedPermission
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, ask.requestedPermissions[0])
        // An interrupted prompt answers with empty arrays: nothing follows
        denied.onRequestPermissionsResult(ask.requestCode, arrayOf(), intArrayOf())
        // After empty result arrays, no support AlertDialog is shown and updates never start.
        assertTrue(ShadowDialog.getShownDialogs().none { it is android.support.v7.app.AlertDialog })
        assertFalse(logged("on location services ready"))

        // Granted but location off: no permission request (it would come back granted at once, over and over)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Permission is now granted, but both providers are turned off before a new screen is
        // built.
        val locations = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        val off = Robolectric.buildActivity(MechanicalLockActivity::class.java).setup().get()
        // With permission already granted the screen must not request it again.
        assertNull(shadowOf(off).lastRequestedPermission)
        assertFalse(logged("on location services ready"))
        // The user turns location on in the settings check's dialog
        providersOn()
        locations.setLocationEnabled(true)
        // A RESULT_OK for the screen's REQUEST_CHECK_SETTINGS code, with providers and location
        // on, must lead to services ready.
        shadowOf(off).callOnActivityResult(off.REQUEST_CHECK_SETTINGS, Activity.RESULT_OK, null)
        assertTrue(logged("on location services ready"))
    }
}
