/*
 * Gson model for a response with an integer status and a list of Datum records.
 */
package admin.sharedbikes.bloom.api.locatiuonupdate

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class BikeLocationUpdate {
    @SerializedName("data")
    @Expose
    var data: List<Datum>? = null

    @SerializedName("status")
    @Expose
    var status: Int? = null
}
