/*
 * Wraps a list of BikeLatLng entries under the key bike_lat_lngs.
 */
package admin.sharedbikes.bloom.api.locatiuonupdate

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class BikeLocation {
    @SerializedName("bike_lat_lngs")
    @Expose
     var bikeLatLngs: List<BikeLatLng>? = null
}
