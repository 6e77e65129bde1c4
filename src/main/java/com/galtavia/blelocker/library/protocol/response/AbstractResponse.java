/*
 * Base for replies that arrive as received packets: a successful request with a well-formed packet
 * goes to the subclass parser, and every other outcome goes to the failure callback.
 */
package com.galtavia.blelocker.library.protocol.response;

import com.galtavia.blelocker.library.Code;
import com.galtavia.blelocker.library.connect.response.BleWritePacketResponse;
import com.galtavia.blelocker.library.packet.RecvPacket;
import com.galtavia.blelocker.library.protocol.IProtocolResponse;

public abstract class AbstractResponse implements IProtocolResponse, BleWritePacketResponse {
    @Override
    public void onResponse(int code, RecvPacket data) {

        if (code == Code.REQUEST_SUCCESS) {
            if (data.isValidPacket()) {
                analysePacket(data);
            } else {
                // A successful request with a packet that fails validation is reported as the
                // fixed code -11.
                onResponseFail(-11);
            }
        } else {
            onResponseFail(code);
        }
    }

    protected abstract void analysePacket(RecvPacket data);
}
