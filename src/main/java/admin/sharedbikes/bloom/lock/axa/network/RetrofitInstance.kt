/*
 * Builds a plain Retrofit client with no interceptor and declares the two calls made through it: a
 * lock lookup by lock_uid, and an ekey request posted for a lock id.
 */
package admin.sharedbikes.bloom.lock.axa.network

import admin.sharedbikes.bloom.App
import admin.sharedbikes.bloom.R
import admin.sharedbikes.bloom.lock.axa.network.details.LockDetailsResponse
import admin.sharedbikes.bloom.lock.axa.network.ekey.EkeyRequest
import admin.sharedbikes.bloom.lock.axa.network.ekey.EkeyResponse
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Client of the Axa cloud, whose address is the axa_base_url setting.
 */
object RetrofitInstance {

    /**
     * A new client is built on every call, and App.instance must already be set or the !! throws.
     */
    fun getRetrofitInstance(): Retrofit = Retrofit.Builder()
            .baseUrl(App.instance!!.getString(R.string.axa_base_url))
            .addConverterFactory(GsonConverterFactory.create())
            .build()

    interface AxaNetworkInterface {
        @GET("locks/")
        fun getLockDetails(@Query("lock_uid") lockUid: String): Call<LockDetailsResponse>

        // The id fills the {id} path segment, so 42 gives locks/42/ekey/.
        @POST("locks/{id}/ekey/")
        fun getEkey(@Path("id") id: String, @Body body: EkeyRequest): Call<EkeyResponse>
    }
}
