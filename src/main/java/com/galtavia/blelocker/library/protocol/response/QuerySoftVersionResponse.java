/*
 * Parses a three-byte software version reply into a dotted string and forwards it, or forwards an
 * error code, to the wrapped listener.
 */
package com.galtavia.blelocker.library.protocol.response;

import com.galtavia.blelocker.library.packet.RecvPacket;
import com.galtavia.blelocker.library.protocol.IQuerySoftVersionResponse;
import com.galtavia.blelocker.library.utils.ByteUtils;

import java.util.Locale;

/**
 * 查询软件版本号
 */
public class QuerySoftVersionResponse extends AbstractResponse implements IQuerySoftVersionResponse {
    private IQuerySoftVersionResponse response;

    public QuerySoftVersionResponse(IQuerySoftVersionResponse response) {
        this.response = response;
    }

    @Override
    protected void analysePacket(RecvPacket data) {
        byte[] recvData = data.getData();
        // A payload that is not exactly three bytes is reported as the fixed code -12.
        if (recvData.length != 3){
            onResponseFail(-12);
            return;
        }
        try {
            byte[] softVersion = ByteUtils.byteCut(recvData, 0, 3);
            // Each byte is formatted as a signed Java byte. Bytes 1, 0 and 5 give "1.0.5", while a
            // byte above 127 prints as a negative number.
            onResponseSuccess(String.format(Locale.getDefault(),"%d.%d.%d", softVersion[0], softVersion[1], softVersion[2]));
        } catch (Exception e) {
            // An exception here is only printed, and no callback is made.
            e.printStackTrace();
        }
    }

    @Override
    public void onResponseSuccess(String softVersion) {

        response.onResponseSuccess(softVersion);
    }

    @Override
    public void onResponseFail(int errCode) {

        response.onResponseFail(errCode);
    }
}
