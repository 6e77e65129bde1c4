/*
 * Wraps a numeric status and one Data object from this package, each null when absent.
 */
package admin.sharedbikes.bloom.api.rental.republic

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class UnlockCodeResult {
    @SerializedName("data")
    @Expose
    var data: Data? = null
    @SerializedName("status")
    @Expose
    var status: Int? = null

}
