// Stand-in for the TOP lock library's BleConnectResponse.
package com.galtavia.blelocker.library.connect.response;

import com.galtavia.blelocker.library.model.BleGattProfile;

public interface BleConnectResponse {
    void onResponse(int code, BleGattProfile profile);
}
