/*
 * Payload inside APIResult. getAPIError reads message from it, and status stays 0 when the JSON
 * leaves it out.
 */
package admin.sharedbikes.bloom.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class APIResultData {
    @Expose
    @SerializedName("update_code")
    var updateCode: String? = null

    @Expose
    @SerializedName("message")
    var message: String? = null

    @Expose
    @SerializedName("status")
    var status: Int = 0

}
