// Stand-in for the TOP lock library's IProtocolResponse.
package com.galtavia.blelocker.library.protocol;

public interface IProtocolResponse {
    void onResponseFail(int code);
}
