/*
 * Gson model pairing a status code with a list of EscooterData entries.
 */
package admin.sharedbikes.bloom.api.escooter

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class EscooterListResult
{

    @SerializedName("status")
    @Expose
    var status: Int? = null

    // Starts as an empty list, but an explicit JSON null replaces it with null.
    @SerializedName("data")
    @Expose
    var data: List<EscooterData>? = ArrayList()
}
