/*
 * Models a login response: a status plus a Data object holding an admin flag, a message, access
 * and refresh tokens, and the systems listed as System entries.
 */
package admin.sharedbikes.bloom.api.user

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class LoginResult {
    @SerializedName("status")
    @Expose
    var status: Int? = null

    @SerializedName("data")
    @Expose
    var data: Data = Data()

    inner class Data {
        @SerializedName("is_service_admin")
        @Expose
        var isServiceAdmin: Boolean = false

        @SerializedName("message")
        @Expose
        var message: String = ""

        // Within Data, the name System means this nested class, not java.lang.System.
        @SerializedName("systems")
        @Expose
        var systems: ArrayList<System> = ArrayList()

        // The property is spelled accesToken, but Gson reads the JSON key access_token into it.
        @SerializedName("access_token")
        @Expose
        var accesToken: String = ""

        @SerializedName("refresh_token")
        @Expose
        var refreshToken: String = ""

        inner class System {
            @SerializedName("id")
            @Expose
            var id: Int? = -1

            @SerializedName("name")
            @Expose
            var name: String = ""

            @SerializedName("system_plan")
            @Expose
            var systemPlan: String = ""
        }

    }

}
