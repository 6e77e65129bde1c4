/*
 * Describes one system by its name, plan, image and flags, with a boundary given as a list of
 * PolygonData points; SystemsList carries a list of these.
 */
package admin.sharedbikes.bloom.api.user

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Java serialization of an instance also serializes every PolygonData in polygonData, so those
 * points must be Serializable too.
 */
class BloomSystem : Serializable {

    @SerializedName("active")
    @Expose
    var active: Boolean? = null
    @SerializedName("description")
    @Expose
    var description: String? = null
    @SerializedName("id")
    @Expose
    var id: Int? = null
    @SerializedName("name")
    @Expose
    var name: String? = null
    @SerializedName("polygon_data")
    @Expose
    var polygonData: List<PolygonData>? = null
    @SerializedName("privacy_policy_required")
    @Expose
    var privacyPolicyRequired: Boolean? = null
    @SerializedName("system_image")
    @Expose
    var systemImage: String? = null
    @SerializedName("system_plan")
    @Expose
    var systemPlan: String? = null
}
