/*
 * Holds the running Application and a single Retrofit client in static fields, read as
 * App.instance and App.retrofit or through the Java getters. Both stay null until onCreate has
 * run.
 */
package admin.sharedbikes.bloom

import admin.sharedbikes.bloom.api.HeaderInterceptor
import android.app.Application
import com.facebook.drawee.backends.pipeline.Fresco
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

open class App : Application() {

    companion object {
        @JvmField var instance: App? = null
        @JvmField var retrofit: Retrofit? = null
        @JvmStatic fun getInstance(): App? = instance
        @JvmStatic fun getRetrofit(): Retrofit? = retrofit
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        Fresco.initialize(this)
        // Every request from this client passes through HeaderInterceptor, and relative paths
        // resolve against the api_base_url resource.
        retrofit = Retrofit.Builder()
                .baseUrl(getString(R.string.api_base_url))
                .client(OkHttpClient.Builder().addInterceptor(HeaderInterceptor()).build())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
    }
}
