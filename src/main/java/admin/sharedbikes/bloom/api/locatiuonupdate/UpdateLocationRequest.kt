/*
 * Gson model pairing one lat/lng string pair with a list of MAC addresses.
 */
package admin.sharedbikes.bloom.api.locatiuonupdate

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class UpdateLocationRequest{
    @SerializedName("lat")
    @Expose
    var lat: String? = null

    @SerializedName("lng")
    @Expose
    var lng: String? = null

    /**
     * Null until set, and Gson omits null fields from output by default.
     */
    @SerializedName("mac_addresses")
    @Expose
    var macAddresses : List<String>? = null
}
