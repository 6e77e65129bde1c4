/*
 * Declares the Retrofit service interfaces for the admin backend, grouped into user, bike, rental
 * and e-scooter calls, plus a helper that turns a failed response into a message for the user.
 * Each method pairs an HTTP verb and a relative path with a Gson-mapped result type. Paths resolve
 * against the Retrofit base URL. Callers execute or enqueue the returned Call, and when a response
 * is not successful they pass it to getAPIError.
 */
package admin.sharedbikes.bloom.api

import admin.sharedbikes.bloom.api.bike.AddBikeRequest
import admin.sharedbikes.bloom.api.bike.AddBikeResponce
import admin.sharedbikes.bloom.api.bike.BikeDetailsResult
import admin.sharedbikes.bloom.api.bike.BikeServiceLogRequest
import admin.sharedbikes.bloom.api.bikelist.BikeListResult
import admin.sharedbikes.bloom.api.escooter.EscooterActionResult
import admin.sharedbikes.bloom.api.escooter.EscooterListResult
import admin.sharedbikes.bloom.api.escooter.EscooterStausRequest
import admin.sharedbikes.bloom.api.locatiuonupdate.BikeLocation
import admin.sharedbikes.bloom.api.locatiuonupdate.BikeLocationUpdate
import admin.sharedbikes.bloom.api.rental.EndRentalRequest
import admin.sharedbikes.bloom.api.rental.OpenRentalsResult
import admin.sharedbikes.bloom.api.rental.RentalDetails
import admin.sharedbikes.bloom.api.rental.republic.RequestUnlockCode
import admin.sharedbikes.bloom.api.rental.republic.UnlockCodeResult
import admin.sharedbikes.bloom.api.user.LoginRequest
import admin.sharedbikes.bloom.api.user.LoginResult
import admin.sharedbikes.bloom.api.user.SystemsList

import com.google.gson.Gson

import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query

class API {
    companion object {
        // Reads the server's error message from the error body, or falls back to a generic message
        fun getAPIError(response: Response<*>): String {
            // Every failure inside the try falls through to the generic message, so callers always
            // get a string and never an exception.
            try {
                // errorBody() is non-null only for an unsuccessful response, so on a successful
                // one the !! throws and the generic text is returned. string() reads and closes
                // the body, so it cannot be read a second time.
                val errorString = response.errorBody()!!.string()
                // The error body is parsed as the APIResult envelope, so {"data":{"message":"Bike
                // not found"},"status":400} yields "Bike not found". A body that is not JSON makes
                // Gson throw, which lands in the catch.
                val error = Gson().fromJson(errorString, APIResult::class.java)
                val message = error.data?.message
                // A JSON body with no data object or no message key skips this return and reaches
                // the default.
                if (message != null)
                    return message
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return "Something went wrong, Please try again"
        }
    }

    interface User {
        @GET("registered/systems/")
        fun getSystems(): Call<SystemsList>

        @POST("login/")
        fun login(@Body request: LoginRequest): Call<LoginResult>

    }

    interface Bike {
        @GET("bike/list/")
        fun getBikeList(): Call<BikeListResult>

        @POST("bike/add/")
        fun add(@Body request: AddBikeRequest): Call<AddBikeResponce>

        @GET("lock/details/")
        fun getBikeDetails(@Query("mac_address") macAddress: String): Call<BikeDetailsResult>

        @POST("service/admin/log/")
        fun logBikeServiceActions(@Body request: BikeServiceLogRequest): Call<APIResult>

        @PUT("bike/location/update/")
        fun updateLocation(@Body request: BikeLocation): Call<BikeLocationUpdate>
    }

    interface Rental {
        @GET("rentals/open/")
        fun getOpenRentals(): Call<OpenRentalsResult>

        @PUT("rental/end/")
        fun endRental(@Body request: EndRentalRequest): Call<APIResult>

        @GET("rental/user-fraud-report/")
        fun getPreviousRentalReport(@Query("rental_id") rentalId: String): Call<RentalDetails>

        @PUT("rental/generate_unlock_code/")
        fun getUnlockCode(@Body request: RequestUnlockCode): Call<UnlockCodeResult>

    }

    interface Escooter {
        @GET("e-scooter/list/")
        fun getEscooterList(@Query("query") percent: Int = 80): Call<EscooterListResult>

        @POST("service/e-scooter/status/")
        fun getEscooterStatus(@Body request: EscooterStausRequest): Call<APIResult>

        @GET("service/e-scooter/action/")
        fun getActionService(@Query("action") action: String,
                             @Query("imei")imei:String,
                             @Query("lat")lat:Double?,
                             @Query("lng")lng:Double?): Call<EscooterActionResult>

        /**
         * This hits a different path from getActionService but maps to the same
         * EscooterActionResult type.
         */
        @GET("e-scooter/settings/")
        fun getActions(@Query("action") action: String,@Query("imei")imei: String): Call<EscooterActionResult>

    }
}
