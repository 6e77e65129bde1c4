/*
 * Holds one bike for Gson, with nullable annotated fields keyed to JSON plus a few plain fields
 * that no JSON key covers.
 */
package admin.sharedbikes.bloom.api.bikelist

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Every constructor parameter has a default, so Kotlin also emits a no-argument constructor, and
 * Gson can keep these defaults for absent keys.
 */
class BikeData(
        id: Int = 0,
        name: String = "",
        lockType: String = "",
        macAddress: String = "",
        description: String = "",
        lockVersion: String = "",
         model: String = ""

) {

    /**
     * Marked transient, so Gson never reads or writes it.
     */
    @Transient
    var isNewBike: Boolean = false

    @SerializedName("lock")
    @Expose
    var lock: Int? = null

    @SerializedName("unlock_code")
    @Expose
    var unlockCode: String? = null

    var rssi = 0
    var broadcastData = ""
    var deviceBtName = ""

    @SerializedName("name")
    @Expose
     var name: String? = name

    @SerializedName("id")
    @Expose
    var id: Int?= id

    @SerializedName("mac_address")
    @Expose
     var macAddress: String? = macAddress

    @SerializedName("description")
    @Expose
     var description: String? = description

    @SerializedName("lock_type")
    @Expose
     var lockType: String? = lockType

    /**
     * Filled from the lockVersion parameter but stored under the key lock_type_version.
     */
    @SerializedName("lock_type_version")
    @Expose
     var lockTypeVersion: String? = lockVersion

    @SerializedName("model")
    @Expose
    var model: String? = model
}
