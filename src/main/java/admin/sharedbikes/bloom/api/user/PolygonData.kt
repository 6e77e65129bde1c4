/*
 * One lat/lng point of a BloomSystem polygon; it is Serializable so it travels with a serialized
 * BloomSystem.
 */
package admin.sharedbikes.bloom.api.user

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

class PolygonData : Serializable {

    @SerializedName("lat")
    @Expose
    var lat: Double? = null
    @SerializedName("lng")
    @Expose
    var lng: Double? = null

}
