/*
 * Body that logs a service action for a bike. It sends the bike ID as a string and the position as
 * doubles.
 */
package admin.sharedbikes.bloom.api.bike

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class BikeServiceLogRequest {
    @Expose
    @SerializedName("bike_id")
    var bikeid: String? = null

    @Expose
    @SerializedName("latitude")
    var latitude: Double? = null

    @Expose
    @SerializedName("longitude")
    var longtitude: Double? = null

    @Expose
    @SerializedName("action")
    var action: String? = null


}
