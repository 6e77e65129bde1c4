/*
 * Lock attached to a bike in Data, identified by ID and MAC address, with its type and unlock code
 * as the server sends them.
 */
package admin.sharedbikes.bloom.api.bike

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Lock {
    @Expose
    @SerializedName("id")
    var id : Int? = null

    @Expose
    @SerializedName("type")
    var type : String? = null

    @Expose
    @SerializedName("mac_address")
    var macAddress : String? = null

    @Expose
    @SerializedName("unlock_code")
    var unlockCode : String? = null

}
