// Stand-in for the TOP lock library's IConnectResponse.
package com.galtavia.blelocker.library.protocol;

import com.galtavia.blelocker.library.model.BleGattProfile;

public interface IConnectResponse extends IProtocolResponse {
    void onResponseSuccess(BleGattProfile profile);
}
