/*
 * Carries login credentials and a device id; the property userName is written under the JSON key
 * username.
 */
package admin.sharedbikes.bloom.api.user

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class LoginRequest {
    @SerializedName("device_id")
    @Expose
    var deviceId: String? = null
    @SerializedName("password")
    @Expose
    var password: String? = null
    @SerializedName("username")
    @Expose
    var userName: String? = null

}
