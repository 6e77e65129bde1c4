/*
 * Gson model for a bike list response: a status code and BikeData entries, both null when absent.
 */
package admin.sharedbikes.bloom.api.bikelist

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class BikeListResult {
    @SerializedName("data")
    @Expose
    var data: List<BikeData>? = null

    @SerializedName("status")
    @Expose
    var status: Int? = null
}
