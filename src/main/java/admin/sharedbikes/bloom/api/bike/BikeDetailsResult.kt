/*
 * Result of the lock details lookup. data is the package-level Data class, which holds the bike
 * together with its Lock.
 */
package admin.sharedbikes.bloom.api.bike

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class BikeDetailsResult {
    @Expose
    @SerializedName("data")
    var data: Data? = null

    @Expose
    @SerializedName("status")
    var status: Int? = null


}
