/*
 * Generic response envelope: a numeric status plus an optional data payload, parsed by Gson.
 */
package admin.sharedbikes.bloom.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class APIResult {
    @Expose
    @SerializedName("data")
    var data: APIResultData? = null

    @Expose
    @SerializedName("status")
    var status: Int? = null

}
