/*
 * OkHttp interceptor that adds a JSON content type, the system ID and the access token from
 * Preference to every outgoing request, then logs the response and returns it unchanged.
 */
package admin.sharedbikes.bloom.api

import admin.sharedbikes.bloom.core.Preference
import admin.sharedbikes.bloom.utils.logger.Log

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class HeaderInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {

        // newBuilder copies the request, so the original is left as it was.
        val requestBuilder: Request.Builder = chain.request().newBuilder()
        requestBuilder.addHeader("Content-Type", "application/json")
        // Preference is read on every request, so new values stored there apply to the next call.
        // addHeader appends, so a header of the same name already on the request is sent alongside
        // this one.
        requestBuilder.addHeader("System-ID", Preference.instance.systemName)
        requestBuilder.addHeader("Access-Token", Preference.instance.accessToken)
        val response = chain.proceed(requestBuilder.build())
        // Only the stream object's string form is logged, which does not read the body, so
        // Retrofit's converter can still consume it.
        Log.v("API response : " + response.body()?.byteStream().toString())
        return response
    }
}
