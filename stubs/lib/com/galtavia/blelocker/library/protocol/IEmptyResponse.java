// Stand-in for the TOP lock library's IEmptyResponse.
package com.galtavia.blelocker.library.protocol;

public interface IEmptyResponse extends IProtocolResponse {
    void onResponseSuccess();
}
