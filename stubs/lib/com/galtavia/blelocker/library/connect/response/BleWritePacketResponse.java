// Stand-in for the TOP lock library's BleWritePacketResponse.
package com.galtavia.blelocker.library.connect.response;

import com.galtavia.blelocker.library.packet.RecvPacket;

public interface BleWritePacketResponse {
    void onResponse(int code, RecvPacket data);
}
