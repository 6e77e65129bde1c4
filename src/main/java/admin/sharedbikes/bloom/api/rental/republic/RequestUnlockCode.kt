/*
 * Holds an unlock-code request's three string fields, which Gson writes under the keys bike_id,
 * option and pre_lock_code.
 */
package admin.sharedbikes.bloom.api.rental.republic

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class RequestUnlockCode {
    @SerializedName("bike_id")
    @Expose
    var bikeId: String? = null
    @SerializedName("option")
    @Expose
    var option: String? = null
    @SerializedName("pre_lock_code")
    @Expose
    var preLockCode: String? = null

}
