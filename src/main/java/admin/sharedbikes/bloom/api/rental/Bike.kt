/*
 * Holds one bike as Gson maps it from JSON, with each property bound to a snake_case key by its
 * SerializedName.
 */
package admin.sharedbikes.bloom.api.rental

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Bike {

    /**
     * Every property starts as null and stays null when its key is missing from the JSON, so
     * readers must null-check each one.
     */
    @SerializedName("active")
    @Expose
    var active: Boolean? = null
    @SerializedName("description")
    @Expose
    var description: String? = null
    @SerializedName("id")
    @Expose
    var id: Int? = null
    /**
     * Coordinates arrive here as JSON numbers, whereas EndRentalRequest sends them as strings.
     */
    @SerializedName("latitude")
    @Expose
    var latitude: Double? = null
    @SerializedName("lock")
    @Expose
    var lock: Int? = null
    @SerializedName("longitude")
    @Expose
    var longitude: Double? = null
    @SerializedName("mac_address")
    @Expose
    var macAddress: String? = null
    @SerializedName("model")
    @Expose
    var model: String? = null
    @SerializedName("name")
    @Expose
    var name: String? = null
    @SerializedName("repair_active")
    @Expose
    var repairActive: Boolean? = null
    @SerializedName("station")
    @Expose
    var station: String? = null
    @SerializedName("system")
    @Expose
    var system: Int? = null

}
