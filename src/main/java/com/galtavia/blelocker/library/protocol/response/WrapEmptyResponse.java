/*
 * Interprets an acknowledgement reply: an empty payload or a single zero byte is success, and
 * anything else is a failure whose code the packet derives.
 */
package com.galtavia.blelocker.library.protocol.response;

import com.galtavia.blelocker.library.packet.RecvPacket;
import com.galtavia.blelocker.library.protocol.IEmptyResponse;

public class WrapEmptyResponse extends AbstractResponse implements IEmptyResponse {
    private IEmptyResponse response;

    public WrapEmptyResponse(IEmptyResponse response) {
        this.response = response;
    }

    @Override
    protected void analysePacket(RecvPacket data) {
        byte[] recvData = data.getData();
        if (recvData.length == 0) {
            onResponseSuccess();
        } else if (recvData.length == 1 && recvData[0] == 0){
            onResponseSuccess();
        } else {
            // Reached for a single non-zero byte such as 3, or for any payload of two or more
            // bytes. RecvPacket.analyseErrorCode supplies the reported code.
            onResponseFail(data.analyseErrorCode());
        }
    }

    @Override
    public void onResponseSuccess() {

        response.onResponseSuccess();
    }

    @Override
    public void onResponseFail(int errCode) {

        response.onResponseFail(errCode);
    }
}
