/*
 * Adapts a connection result into the caller's success or failure callbacks. A success code passes
 * the GATT profile on, and any other code is forwarded as the error. The class holds the wrapped
 * listener and only delegates to it.
 */
package com.galtavia.blelocker.library.protocol.response;

import com.galtavia.blelocker.library.Code;
import com.galtavia.blelocker.library.connect.response.BleConnectResponse;
import com.galtavia.blelocker.library.model.BleGattProfile;
import com.galtavia.blelocker.library.protocol.IConnectResponse;

public class ConnectResponse implements IConnectResponse, BleConnectResponse {
    /**
     * Receives every forwarded callback, so it must be non-null for any result to be delivered.
     */
    private IConnectResponse response;

    public ConnectResponse(IConnectResponse response) {
        this.response = response;
    }

    @Override
    public void onResponse(int code, BleGattProfile profile) {
        if (code == Code.REQUEST_SUCCESS) {
            onResponseSuccess(profile);
        } else {
            onResponseFail(code);
        }
    }

    @Override
    public void onResponseSuccess(BleGattProfile profile) {

        response.onResponseSuccess(profile);
    }

    @Override
    public void onResponseFail(int errCode) {

        response.onResponseFail(errCode);
    }

}
