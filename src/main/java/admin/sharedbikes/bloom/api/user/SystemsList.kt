/*
 * Wraps a status and a BloomSystem list, each null when its JSON key is absent.
 */
package admin.sharedbikes.bloom.api.user

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class SystemsList {

    @SerializedName("data")
    @Expose
    var data: List<BloomSystem>? = null
    @SerializedName("status")
    @Expose
    var status: Int? = null

}
