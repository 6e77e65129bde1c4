// Stand-in for the Linka SDK's LinkaMerchantAPIServiceImpl: access token from the Linka cloud (setting linka_base_url), then pairing.
package com.pritazo.linkaapikit.module.api;

import admin.sharedbikes.bloom.App;
import admin.sharedbikes.bloom.R;

import android.content.Context;
import android.widget.Toast;

import com.pritazo.linkaapikit.module.Lock.BLE.BluetoothLEDevice;
import com.pritazo.linkaapikit.module.model.Linka;
import com.pritazo.linkaapikit.module.widget.LockController;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.POST;

public class LinkaMerchantAPIServiceImpl {
    public static final int ERROR_NO_ACCESS_TOKEN = 401;

    private static String accessToken;

    public interface LinkaMerchantAPICallbacks {
        void progressCallback(boolean isLoading, int state);

        void callback(Linka linka, boolean isValid, boolean showError, int errorCode);

        void successCallback(LockController lockController);
    }

    interface Api {
        @POST("access_token")
        Call<LinkaMerchantAPIServiceResponse> accessToken();
    }

    public static void fetch_access_token(final ResponseCallback<LinkaMerchantAPIServiceResponse> callback) {
        new Retrofit.Builder().baseUrl(App.getInstance().getString(R.string.linka_base_url))
                .addConverterFactory(GsonConverterFactory.create()).build()
                .create(Api.class).accessToken().enqueue(new Callback<LinkaMerchantAPIServiceResponse>() {
            @Override
            public void onResponse(Call<LinkaMerchantAPIServiceResponse> call, Response<LinkaMerchantAPIServiceResponse> response) {
                callback.onResponse(response);
            }

            @Override
            public void onFailure(Call<LinkaMerchantAPIServiceResponse> call, Throwable t) {
                callback.onError(-1, t.getMessage());
            }
        });
    }

    /** True for a successful token answer, whose token is then kept for pairing. */
    public static boolean check(Response<LinkaMerchantAPIServiceResponse> response, boolean showError, Context context) {
        LinkaMerchantAPIServiceResponse body = response == null ? null : response.body();
        if (body != null && "success".equals(body.status) && body.data != null && body.data.access_token != null) {
            accessToken = body.data.access_token;
            return true;
        }
        if (showError && context != null) {
            Toast.makeText(context, body == null ? "No response from server" : body.message, Toast.LENGTH_LONG).show();
        }
        return false;
    }

    public static void tryPreparePairingUp(BluetoothLEDevice device, LinkaMerchantAPICallbacks callbacks) {
        if (device == null) throw new IllegalArgumentException("Not a Linka lock");
        Linka linka = new Linka();
        callbacks.progressCallback(true, 0);
        if (accessToken == null) {
            callbacks.callback(linka, false, true, ERROR_NO_ACCESS_TOKEN);
            return;
        }
        callbacks.progressCallback(true, 1);
        callbacks.successCallback(new LockController(device, linka));
    }
}
