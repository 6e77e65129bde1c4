/*
 * Holds a rental's customer contact details, and email, name and phoneNo are each null when
 * missing from the JSON.
 */
package admin.sharedbikes.bloom.api.rental

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class User {

    @SerializedName("email")
    @Expose
    var email: String? = null
    @SerializedName("name")
    @Expose
    var name: String? = null
    @SerializedName("phone_no")
    @Expose
    var phoneNo: String? = null

}
