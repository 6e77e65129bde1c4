/*
 * Gson model for one bike position report, built from a MAC address, a LatLng, a signal value and
 * a duration string.
 */
package admin.sharedbikes.bloom.api.locatiuonupdate

import com.google.android.gms.maps.model.LatLng
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class BikeLatLng(macAddress: String?, lastKnownLocation: LatLng, rssi: Int, lastTripDuration: String) {
    @SerializedName("mac_address")
    @Expose
    var macAddress: String? = macAddress

    /**
     * Coordinates are sent as strings from Double.toString, so 12.5 becomes "12.5".
     */
    @SerializedName("lat")
    @Expose
    var lat: String = lastKnownLocation.latitude.toString()

    @SerializedName("lng")
    @Expose
    var lng: String = lastKnownLocation.longitude.toString()

    @SerializedName("rssi")
    @Expose
    var rssi: Int = rssi

    /**
     * Private, yet Gson reads fields by reflection, so it is still written under the key duration.
     */
    @SerializedName("duration")
    @Expose
    private var lastTripDuration: String = lastTripDuration
}
