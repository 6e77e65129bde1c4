/*
 * Describes one rental as Gson parses it, with the Bike and User objects nested under the keys
 * bike and user.
 */
package admin.sharedbikes.bloom.api.rental

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Rental {

    @SerializedName("bike")
    @Expose
    var bike: Bike? = null
    @SerializedName("rental_ended")
    @Expose
    var rentalEnded: Boolean? = null
    @SerializedName("rental_id")
    @Expose
    var rentalId: String? = null
    @SerializedName("start_location")
    @Expose
    var startLocation: String? = null
    /**
     * Start time is a Long here, whereas RecentRental keeps its times as Int.
     */
    @SerializedName("start_time")
    @Expose
    var startTime: Long? = null
    @SerializedName("user")
    @Expose
    var user: User? = null

}
