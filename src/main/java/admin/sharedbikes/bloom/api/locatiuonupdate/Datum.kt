/*
 * Gson model for one bike record: active and repair flags, lock details, coordinates, identity,
 * station and system values.
 */
package admin.sharedbikes.bloom.api.locatiuonupdate

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Datum {
    /**
     * Every field is nullable and starts null, so a missing key leaves it null and callers must
     * check each one, the Boolean flags included.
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

    @SerializedName("latitude")
    @Expose
    var latitude: Double? = null

    /**
     * Uses the same lock key and Int type as BikeData.lock.
     */
    @SerializedName("lock")
    @Expose
    var lock: Int? = null

    @SerializedName("lock_type")
    @Expose
    var lockType: String? = null

    @SerializedName("longitude")
    @Expose
    var longitude: Double? = null

    @SerializedName("mac_address")
    @Expose
    var macAddress: String? = null

    @SerializedName("name")
    @Expose
    var name: String? = null

    @SerializedName("model")
    @Expose
    var model: String? = null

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
