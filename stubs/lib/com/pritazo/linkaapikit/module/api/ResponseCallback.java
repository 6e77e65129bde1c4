// Stand-in for the Linka SDK's ResponseCallback: the answer of a Linka cloud call, or its failure.
package com.pritazo.linkaapikit.module.api;

import retrofit2.Response;

public interface ResponseCallback<T> {
    void onResponse(Response<T> response);

    void onError(int code, String message);
}
