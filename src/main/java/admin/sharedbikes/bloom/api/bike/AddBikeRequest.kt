/*
 * Body for the bike add POST. Gson writes each field under its snake_case key.
 */
package admin.sharedbikes.bloom.api.bike

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class AddBikeRequest {
    @Expose
    @SerializedName("bike_no")
    var bikeNo: Int? = null

    @Expose
    @SerializedName("description")
    var description: String? = null

    /**
     * Coordinates are strings in this request, while BikeServiceLogRequest sends them as Double.
     */
    @Expose
    @SerializedName("latitude")
    var latitude: String? = null

    @Expose
    @SerializedName("longitude")
    var longitude: String? = null

    @Expose
    @SerializedName("mac_address")
    var mac: String? = null

    @Expose
    @SerializedName("model")
    var model: String? = null


    /**
     * The default means "v1" is sent even when the caller never sets a version.
     */
    @Expose
    @SerializedName("lock_type_version")
    var lockTypeVersion: String = "v1"

    @Expose
    @SerializedName("lock_type")
    var lockTtype: String? = null

    @Expose
    @SerializedName("pre_lock_code")
    var preLockCode: String? = null


}
