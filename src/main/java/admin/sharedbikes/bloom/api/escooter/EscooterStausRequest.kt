/*
 * Gson model holding a single imei field, an empty string until set.
 */
package admin.sharedbikes.bloom.api.escooter

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class EscooterStausRequest
{
    @SerializedName("imei")
    @Expose
    var imei : String? = ""
}
