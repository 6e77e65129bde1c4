/*
 * Base activity that gets fine location permission, checks that device location is on, and
 * registers fused location updates delivered to a broadcast PendingIntent rather than to this
 * class. onPostCreate runs startLocationServices, which builds the request and either starts
 * updates or asks for permission, and then runs the location-settings check. Answers from the
 * permission prompt and the settings dialog come back through onRequestPermissionsResult and
 * onActivityResult and lead back into startLocationServices. Positions reach subclasses
 * indirectly: between onStart and onStop the activity listens to the default shared preferences
 * and passes the stored location to onLocationChanged when the last-known-location key changes.
 */
package admin.sharedbikes.bloom.core.base

import admin.sharedbikes.bloom.App
import admin.sharedbikes.bloom.core.Preference
import admin.sharedbikes.bloom.core.location.LocationRequestHelper
import admin.sharedbikes.bloom.core.location.LocationResultHelper
import admin.sharedbikes.bloom.core.location.LocationUpdatesBroadcastReceiver
import admin.sharedbikes.bloom.core.utils.dialog.AlertDialog
import admin.sharedbikes.bloom.utils.logger.Log

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.widget.Toast

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.maps.model.LatLng

abstract class BaseLocationActivity : BaseActivity(), SharedPreferences.OnSharedPreferenceChangeListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private val TAG = BaseLocationActivity::class.java.name


    private var mFusedLocationClient: FusedLocationProviderClient? = null

    /**
     * Component, action and request code 0 are the same on every call, so with FLAG_UPDATE_CURRENT
     * each call yields a PendingIntent equal to the registered one; that equality is what lets
     * removeLocationUpdates cancel the registration made by requestLocationUpdates.
     */
    private fun getPendingIntent(): PendingIntent {
        val intent = Intent(App.instance, LocationUpdatesBroadcastReceiver::class.java)
        intent.action = LocationUpdatesBroadcastReceiver.ACTION_PROCESS_UPDATES
        return PendingIntent.getBroadcast(App.instance, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * While true, locationOnOrOff reports false, so startLocationServices starts no updates even
     * with permission granted and both providers on.
     */
    internal var isLocationPermossionShowing = false
    internal val LOCATION_TOGLE = 246

    /**
     * Only the last-known-location key is handled; other keys match no branch and are ignored. The
     * location is read from Preference, not from the passed preferences object.
     */
    override fun onSharedPreferenceChanged(pref: SharedPreferences, key: String) {
        when (key) {
            Preference.prefLastKnownLocation -> onLocationChanged(Preference.instance.location)
        }
    }

    /**
     * Depends on onPostCreate having run, because the fused client is only created there and
     * removeLocationUpdates dereferences it with !!.
     */
    override fun onDestroy() {
        removeLocationUpdates()
        super.onDestroy()
    }

    /**
     * Both steps run on every creation, so the settings check starts whether or not permission is
     * already granted.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        startLocationServices()
        locationOnOrOffSettings()
    }

    /**
     * Listening only between onStart and onStop means onLocationChanged is called only while the
     * activity is started; onStop must unregister this same instance.
     */
    override fun onStart() {
        super.onStart()
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this)
    }

    override fun onStop() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this)
        super.onStop()
    }

    /**
     * Updates start only with fine location granted and both GPS and network providers on.
     * Without the permission the permission flow starts; with it but a provider off, the
     * settings check asks to turn location on and its answer starts the updates.
     */
    private fun startLocationServices() {
        val permissionState = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        // Built before the branch so the request and the fused client exist for
        // requestLocationUpdates and for the removal in onDestroy, even while permission is still
        // missing.
        createLocationRequest()
        when {
            permissionState == PackageManager.PERMISSION_GRANTED && locationOnOrOff() -> requestLocationUpdates()
            permissionState != PackageManager.PERMISSION_GRANTED -> requestLocationPermissions()
        }
    }

    override fun onResume() {
        super.onResume()
        LocationRequestHelper.getRequesting(this)
        Log.v(Preference.instance.location.toString())
    }

    override fun onConnected(bundle: Bundle?) {}
    override fun onConnectionSuspended(i: Int) {}
    override fun onConnectionFailed(connectionResult: ConnectionResult) {}

    /**
     * Receives Preference.instance.location each time the stored last-known location changes; the
     * value may be null.
     */
    abstract fun onLocationChanged(location: LatLng?)

    /**
     * Called right after the update request is issued, before any position has arrived; it is not
     * called when the request throws SecurityException.
     */
    abstract fun onLocationServicesReady()

    fun refresh() {

    }

    /**
     * The rationale check is true after an earlier denial without "don't ask again", so the user
     * sees an explanation first and Cancel finishes the activity. Otherwise the system prompt is
     * requested directly; after a permanent denial the system answers at once with a denial, which
     * leads to the settings dialog in onRequestPermissionsResult.
     */
    private fun requestLocationPermissions() {
        val shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.ACCESS_FINE_LOCATION)

        if (shouldProvideRationale) {
            AlertDialog.newInstance(this)
                    .withMessage("We need location access for seamless working of bloom")
                    .withTitle("Permission")
                    .setCancelable(false)
                    .withNegativeButton(android.R.string.cancel, DialogInterface.OnClickListener { _, _ ->
                        Toast.makeText(this, "We cannot continue without location permission, Please try again", Toast.LENGTH_SHORT).show()
                        finish()
                    })
                    .withPositiveButton(android.R.string.ok, DialogInterface.OnClickListener { _, _ ->
                        ActivityCompat.requestPermissions(this,
                                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                                REQUEST_PERMISSIONS_REQUEST_CODE)
                    })
                    .show()

        } else {
            ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    REQUEST_PERMISSIONS_REQUEST_CODE)
        }
    }

    /**
     * Only one permission is ever requested, so index 0 holds its result. An interrupted request
     * delivers empty arrays and counts as cancelled. On denial, OK opens this app's system details
     * screen and Cancel finishes the activity.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        Log.i(TAG, "onRequestPermissionResult")
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE && grantResults.isNotEmpty()) {
            when {
                grantResults[0] == PackageManager.PERMISSION_GRANTED -> startLocationServices()
                else -> {
                    AlertDialog.newInstance(this)
                            .withMessage("We need location access for seamless working of bloom")
                            .withTitle("Permission")
                            .setCancelable(false)
                            .withNegativeButton(android.R.string.cancel, DialogInterface.OnClickListener { _, _ ->
                                Toast.makeText(this, "We cannot continue without location permission, Please try again", Toast.LENGTH_SHORT).show()
                                finish()
                            })
                            .withPositiveButton(android.R.string.ok, DialogInterface.OnClickListener { _, _ ->
                                val intent = Intent()
                                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                // The package name is given literally, so this opens the details
                                // screen of that package, where the user can grant the permission
                                // by hand.
                                val uri = Uri.fromParts("package", "admin.sharedbikes.bloom", null)
                                intent.data = uri
                                // NEW_TASK opens the settings screen in its own task.
                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                startActivity(intent)
                            })
                            .show()
                }
            }
        }
    }

    private var mLocationRequest: LocationRequest? = null
    /**
     * Asks for high-accuracy fixes every 1000 ms, accepting them as often as every 500 ms, and
     * only after a move of at least 1 metre. With a 3000 ms maxWaitTime fixes may be batched, so
     * one delivery can carry about three positions at the 1 s interval.
     */
    private fun createLocationRequest() {
        mLocationRequest = LocationRequest()
        mLocationRequest!!.interval = UPDATE_INTERVAL
        mLocationRequest!!.fastestInterval = FASTEST_UPDATE_INTERVAL
        mLocationRequest!!.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        mLocationRequest!!.smallestDisplacement = 1f
        mLocationRequest!!.maxWaitTime = MAX_WAIT_TIME
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
    }

    /**
     * The requesting flag is set before the call so it records the attempt; if the call throws
     * SecurityException the flag goes back to false and onLocationServicesReady is skipped.
     */
    private fun requestLocationUpdates() {
        try {
            Log.i(TAG, "Starting location updates")
            LocationRequestHelper.setRequesting(this, true)
            mFusedLocationClient!!.requestLocationUpdates(mLocationRequest, getPendingIntent())
            onLocationServicesReady()
        } catch (e: SecurityException) {
            LocationRequestHelper.setRequesting(this, false)
            e.printStackTrace()
        }

    }

    /**
     * Clears the requesting flag, unregisters with a PendingIntent equal to the registered one,
     * and cancels the notification handled by LocationResultHelper.
     */
    private fun removeLocationUpdates() {
        Log.i(TAG, "Removing location updates")
        LocationRequestHelper.setRequesting(this, false)
        mFusedLocationClient!!.removeLocationUpdates(getPendingIntent())
        LocationResultHelper(this).cancelNotification()
    }


    /**
     * Only the settings-resolution result is handled. OK with a location mode other than high
     * accuracy reruns the settings check, OK with high accuracy runs startLocationServices, and
     * any other result, such as the user declining, reruns the check, so the dialog returns until
     * location is turned on. Settings.Secure.getInt throws when the setting is not found; that is
     * caught and printed.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            REQUEST_CHECK_SETTINGS -> when (resultCode) {
                Activity.RESULT_OK -> try {
                    if (android.provider.Settings.Secure.getInt(this.contentResolver, android.provider.Settings.Secure.LOCATION_MODE) != android.provider.Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
                        locationOnOrOffSettings()
                    } else {
                        startLocationServices()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                else -> locationOnOrOffSettings()
            }
        }
    }

    /**
     * Request code passed to startResolutionForResult and matched again in onActivityResult.
     */
    val REQUEST_CHECK_SETTINGS = 1
    /**
     * True only when both the GPS and network providers are enabled; a provider whose check throws
     * counts as off. For example, GPS on with network off gives false, and startLocationServices
     * then starts nothing.
     */
    internal fun locationOnOrOff(): Boolean {
        if (isLocationPermossionShowing) return false
        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var gps_enabled = false
        var network_enabled = false
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
        } catch (ex: Exception) {
        }

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        } catch (ex: Exception) {
        }

        if (gps_enabled && network_enabled) {
            return true
        }
        return false

    }

    /**
     * This request exists only for the settings check, so its 30 s interval and 5 s fastest
     * interval do not affect the registered updates. setAlwaysShow(true) shows the resolution
     * dialog without a "never" choice. Success returns from getResult with nothing more done;
     * RESOLUTION_REQUIRED opens the system dialog whose answer arrives in onActivityResult;
     * SETTINGS_CHANGE_UNAVAILABLE shows a dialog whose only button finishes the activity; other
     * status codes are ignored.
     */
    fun locationOnOrOffSettings() {
        val locationRequest = LocationRequest.create()
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        locationRequest.interval = 30 * 1000
        locationRequest.fastestInterval = 5 * 1000
        val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)

        builder.setAlwaysShow(true)
        val result = LocationServices.getSettingsClient(this).checkLocationSettings(builder.build())
        result.addOnCompleteListener { task ->
            try {
                task.getResult(ApiException::class.java)
            } catch (exception: ApiException) {
                when (exception.statusCode) {
                    // Location settings are not satisfied, but could be fixed by showing the
                    // user a dialog.
                    LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> try {
                        // A failure to start the resolution is swallowed, leaving no dialog and no
                        // retry.
                        val resolvable = exception as ResolvableApiException
                        resolvable.startResolutionForResult(this, REQUEST_CHECK_SETTINGS)
                    } catch (e: Exception) {

                    }

                    // Location settings cannot be changed from here; the user has to turn
                    // location on manually.
                    LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> AlertDialog.newInstance(this)
                            .withMessage("We cannot continue without location , Please turn on location manually and try again")
                            .withTitle("Location Required")
                            .withNegativeButton("cancel", DialogInterface.OnClickListener { _, _ -> dismissProgressDialog(); finish() })
                            .show()
                }
            }

        }
    }

    /**
     * Times are in milliseconds: 1000 ms interval, 500 ms fastest interval, 3000 ms maximum
     * batching wait.
     */
    companion object {
        private val REQUEST_PERMISSIONS_REQUEST_CODE = 34
        private var UPDATE_INTERVAL: Long = 1000
        private var FASTEST_UPDATE_INTERVAL: Long = 500
        private var MAX_WAIT_TIME: Long = 3000 * 1
    }


}
