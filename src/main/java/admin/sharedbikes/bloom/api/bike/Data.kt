/*
 * Bike record inside BikeDetailsResult, with identity, station, model, position, owning system,
 * state flags and the nested Lock. Every field is nullable and filled only from keys present in
 * the JSON.
 */
package admin.sharedbikes.bloom.api.bike

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Data {
    @Expose
    @SerializedName("id")
    var id : Int? = null

    @Expose
    @SerializedName("station")
    var station :  String? = null

    @Expose
    @SerializedName("model")
    var model : String? = null

    @Expose
    @SerializedName("description")
    var description : String? = null

    @Expose
    @SerializedName("latitude")
    var latitude : Double? = null

    @Expose
    @SerializedName("lock")
    var lock : Lock? = null

    @Expose
    @SerializedName("longitude")
    var longitude : Double? = null

    @Expose
    @SerializedName("system")
    var system : Int? = null

    /**
     * The flags are nullable Booleans, so null means the key was absent, which is not the same as
     * false.
     */
    @Expose
    @SerializedName("repair_active")
    var repairActive : Boolean? = null

    @Expose
    @SerializedName("active")
    var active : Boolean? = null

    @Expose
    @SerializedName("name")
    var name : String? = null


}
