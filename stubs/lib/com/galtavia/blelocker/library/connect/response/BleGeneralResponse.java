// Stand-in for the TOP lock library's BleGeneralResponse: the result code and extras of a BleRequest.
package com.galtavia.blelocker.library.connect.response;

import android.os.Bundle;

public interface BleGeneralResponse {
    void onResponse(int code, Bundle data);
}
