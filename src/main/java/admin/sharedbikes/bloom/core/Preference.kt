/*
 * Singleton store for the signed-in session (access token, user id, system name and plan,
 * service-admin flag) and the last known location, built on BasePreference's savePreference,
 * getString and getBoolean. The location is kept as one "lat,lng" string and parsed back into a
 * LatLng on each read. Login state is derived rather than stored: a user counts as logged in only
 * when both the token and the system name are non-empty. Two values have both a property and a
 * getX method, and @JvmName on those property getters keeps the two JVM signatures from clashing.
 */
package admin.sharedbikes.bloom.core

import admin.sharedbikes.bloom.core.base.BasePreference
import admin.sharedbikes.bloom.utils.logger.Log
import android.location.Location
import com.google.android.gms.maps.model.LatLng

/**
 * This class saves user preferences
 */
class Preference
/**
 * private constructor to make it singleton
 */
private constructor() : BasePreference() {

    // Runs once per construction; the constructor is private and only Holder calls it, so this
    // logs once.
    init {
        Log.v("This ($this) is a singleton")
    }

    fun saveLocation(lastLocation: Location) {
        // Double.toString is used, so latitude 12.5 and longitude -3.25 are stored as
        // "12.5,-3.25", which the two lastKnown getters split on the comma.
        savePreference(Preference.prefLastKnownLocation, lastLocation.latitude.toString() + "," + lastLocation.longitude.toString())
    }

    // An empty stored value yields null; otherwise this is the part before the comma, e.g. "12.5"
    // from "12.5,-3.25".
    private val lastKnownLatitude: String?
        get() = if (getString(Preference.prefLastKnownLocation).length == 0) null else getString(Preference.prefLastKnownLocation).split(",")[0]

    private val lastKnownLongitude: String?
        get() = if (getString(Preference.prefLastKnownLocation).length == 0) null else getString(Preference.prefLastKnownLocation).split(",")[1]

    @get:JvmName("locationValue")
    val location: LatLng?
        get() = if (lastKnownLatitude == null) null else LatLng(lastKnownLatitude!!.toDouble(), lastKnownLongitude!!.toDouble())

    fun saveAccessToken(token: String) {
        savePreference(prefAccessToken, token)
    }

    fun saveSystemName(system: String) {
        savePreference(prefSystemName, system)
    }

    fun saveSystemPlan(plan: String) {
        savePreference(prefSystemPlan, plan)
    }

    fun getLocation(): LatLng? = location

    val accessToken: String
        get() = getString(prefAccessToken)
    @get:JvmName("systemNameValue")
    val systemName: String
        get() = getString(prefSystemName)
    fun getSystemName(): String {
        return getString(prefSystemName)
    }
    val systemPlan: String
        get() = getString(prefSystemPlan)
    fun saveUserId(userId: String) {
        savePreference(prefUserId, userId)
    }

    val userId: String
        get() = getString(prefUserId)

    fun saveIsServiceAdmin(isServiceAdmin: Boolean) {
        savePreference(prefIsServiceAdmin, isServiceAdmin)
    }

    fun getIsServiceAdmin(): Boolean {
        return getBoolean(prefIsServiceAdmin)
    }
    val isServiceAdmin: Boolean
        get() = getBoolean(prefIsServiceAdmin)

    // Both the token and the system name must be non-empty, so logout() turns this false.
    val isUserLoggedIn: Boolean
        get() = getString(prefAccessToken).length > 0 && getString(prefSystemName).length > 0
    // Writes empty strings rather than removing keys; the service-admin flag and the saved
    // location are left as they are.
    fun logout() {
        saveAccessToken("")
        saveSystemName("")
        saveSystemPlan("")
        saveUserId("")
    }
    companion object {

        /**
         * Public and const so other code can name this key; the remaining keys are private
         * instance fields.
         */
        const val prefLastKnownLocation = "last_known_location"

        /**
         * Get the only instance of this class
         *
         * @return Current Instance of the class
         */
        @get:JvmName("instanceLazy")
        val instance: Preference by lazy { Holder.INSTANCE }
        /**
         * Java-style accessor for the same lazy instance; the property getter is renamed
         * instanceLazy so it does not clash with this method.
         */
        fun getInstance(): Preference = instance
    }

    private val prefAccessToken = "app_access_token"
    private val prefUserId = "pref_user_id"
    private val prefSystemName = "pref_system_name"
    private val prefSystemPlan = "pref_system_plan"
    private val prefIsServiceAdmin = "pref_is_service_admin"

    /**
     * Hold a single instance of this class
     */
    private object Holder {
        /**
         * Built when Holder is first initialised, which happens on the first read of instance; JVM
         * class initialisation runs this once.
         */
        val INSTANCE = Preference()
    }
}
