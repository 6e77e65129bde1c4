/*
 * Response to adding a bike: a status plus a nested Data holding the bike ID the server assigned
 * and the lock details.
 */
package admin.sharedbikes.bloom.api.bike

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class AddBikeResponce {
    @Expose
    @SerializedName("data")
    var data: Data? = null

    @Expose
    @SerializedName("status")
    var status: Int? = null

    /**
     * This nested class is separate from the top-level Data in the same package and is referred to
     * as AddBikeResponce.Data.
     */
    class Data {

        @Expose
        @SerializedName("bike_id")
        var bikeId: Int? = null

        @Expose
        @SerializedName("lock_version")
        var lock_version: String? = null

        @Expose
        @SerializedName("update_code")
        var updateCode: String? = null

        @Expose
        @SerializedName("mac_address")
        var macAddress: String? = null

        @Expose
        @SerializedName("message")
        var message: String? = null


        /**
         * bike_no comes back as a String, though AddBikeRequest sends it as an Int.
         */
        @Expose
        @SerializedName("bike_no")
        var bikeNo: String? = null


    }


}
