/*
 * Wraps a response holding a status code and a list of Rental objects, and both stay null when
 * absent.
 */
package admin.sharedbikes.bloom.api.rental

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class OpenRentalsResult {

    @SerializedName("data")
    @Expose
    var data: List<Rental>? = null
    @SerializedName("status")
    @Expose
    var status: Int? = null

}
