/*
 * Gson model for one escooter entry: asset type, battery percentage, IMEI, name, id and
 * coordinates.
 */
package admin.sharedbikes.bloom.api.escooter

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class EscooterData
{
    @SerializedName("asset_type")
    @Expose
   var asset_type: String? = null

    @SerializedName("battery_percentage")
    @Expose
    var battery_percentage: Int = 0

    @SerializedName("imei")
    @Expose
    var imei: String? = null

    @SerializedName("name")
    @Expose
    var name: String? = null

    // The JSON key is id, but the property is escooter_id; it stays empty when the key is absent.
    @SerializedName("id")
    @Expose
    var escooter_id: String = ""

    // Latitude and longitude are nullable, so callers must handle a missing position.
    @SerializedName("latitude")
    @Expose
    var latitude: Double? = null

    @SerializedName("longitude")
    @Expose
    var longitude: Double? = null
}
