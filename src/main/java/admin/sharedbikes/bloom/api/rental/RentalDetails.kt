/*
 * Models a rental-details response: a status code plus a Data object, whose statistics and
 * RecentRental list Gson fills from nested JSON objects. Data and RecentRental are Kotlin inner
 * classes, so each instance holds a reference to its enclosing object.
 */
package admin.sharedbikes.bloom.api.rental

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class RentalDetails {

    @SerializedName("data")
    @Expose
    var data: Data? = null
    @SerializedName("status")
    @Expose
    var status: Int? = null

    inner class Data {

        @SerializedName("last_known_location")
        @Expose
        var lastKnownLocation: String? = null
        @SerializedName("last_month_trip_count")
        @Expose
        var lastMonthTripCount: Int? = null
        @SerializedName("last_week_trip_count")
        @Expose
        var lastWeekTripCount: Int? = null
        @SerializedName("recent_rentals")
        @Expose
        var recentRentals: List<RecentRental>? = null
        @SerializedName("rental_start_location")
        @Expose
        var rentalStartLocation: String? = null
        /**
         * Its initial value is 0.0 rather than null, though the type still allows null from the
         * JSON.
         */
        @SerializedName("estimated_charge")
        @Expose
        var estimatedCharge: Double? = 0.0

        inner class RecentRental {

            @SerializedName("bike")
            @Expose
            var bike: String? = null
            @SerializedName("duration")
            @Expose
            var duration: String? = null
            @SerializedName("end_location")
            @Expose
            var endLocation: String? = null
            /**
             * Times are Int, so a JSON value outside the Int range cannot be stored here.
             */
            @SerializedName("end_time")
            @Expose
            var endTime: Int? = null
            @SerializedName("start_location")
            @Expose
            var startLocation: String? = null
            @SerializedName("start_time")
            @Expose
            var startTime: Int? = null
            @SerializedName("charge_amount")
            @Expose
            var chargeAmount: Double? = 0.0

        }
    }
}
