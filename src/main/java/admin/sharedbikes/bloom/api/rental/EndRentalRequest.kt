/*
 * Carries the body sent to end a rental; Gson writes each non-null property under its snake_case
 * key.
 */
package admin.sharedbikes.bloom.api.rental

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class EndRentalRequest {

    /**
     * The amount and the coordinates are strings, so callers must format numbers as text before
     * setting them.
     */
    @SerializedName("admin_charge_amount")
    @Expose
    var adminChargeAmount: String? = null
    @SerializedName("admin_note")
    @Expose
    var adminNote: String? = null
    @SerializedName("lat")
    @Expose
    var lat: String? = null
    @SerializedName("lng")
    @Expose
    var lng: String? = null
    @SerializedName("pre_lock_code")
    @Expose
    var preLockCode: String? = null
    @SerializedName("rental_id")
    @Expose
    var rentalId: String? = null

}
