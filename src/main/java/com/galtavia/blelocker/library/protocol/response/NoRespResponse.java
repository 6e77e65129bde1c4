/*
 * Turns a bare result code into success or failure for a wrapped listener, for requests whose
 * reply has no packet to parse.
 */
package com.galtavia.blelocker.library.protocol.response;

import com.galtavia.blelocker.library.Code;
import com.galtavia.blelocker.library.protocol.IEmptyResponse;
import com.galtavia.blelocker.library.protocol.IProtocolResponse;

public class NoRespResponse implements IProtocolResponse, IEmptyResponse {
    private IEmptyResponse response;

    public NoRespResponse(IEmptyResponse response) {
        this.response = response;
    }

    public void onResponse(int code) {
        // Only Code.REQUEST_SUCCESS counts as success, and every other code reaches the listener
        // unchanged as the error.
        if (code == Code.REQUEST_SUCCESS) {
            onResponseSuccess();
        } else {
            onResponseFail(code);
        }
    }

    @Override
    public void onResponseSuccess() {
        response.onResponseSuccess();
    }

    @Override
    public void onResponseFail(int code) {
        response.onResponseFail(code);
    }
}
