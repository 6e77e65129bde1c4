/*
 * Parses the reply to an open-state query into two volume strings and an active flag, then passes
 * them to the wrapped listener. The payload must be exactly five bytes. Bytes 0–1 and bytes 2–3
 * each go through StringUtils.getVolumn, and byte 4 equal to 1 means active.
 */
package com.galtavia.blelocker.library.protocol.response;

import com.galtavia.blelocker.library.packet.RecvPacket;
import com.galtavia.blelocker.library.protocol.IQueryOpenStateResponse;
import com.galtavia.blelocker.library.utils.ByteUtils;
import com.galtavia.blelocker.library.utils.StringUtils;

public class QueryOpenStateResponse extends AbstractResponse implements IQueryOpenStateResponse {
    private IQueryOpenStateResponse response;

    public QueryOpenStateResponse(IQueryOpenStateResponse response) {
        this.response = response;
    }

    @Override
    protected void analysePacket(RecvPacket data) {
        byte[] recvData = data.getData();
        // Any other payload size is reported as the fixed code -12.
        if (recvData.length != 5){
            onResponseFail(-12);
            return;
        }
        try {
            onResponseSuccess(
                    StringUtils.getVolumn(ByteUtils.byteCut(recvData, 0, 2)),
                    StringUtils.getVolumn(ByteUtils.byteCut(recvData, 2, 2)),
                    ByteUtils.ubyteToInt(ByteUtils.byteCut(recvData, 4, 1)[0]) == 1
            );
        } catch (Exception e) {
            // A parsing exception is only printed, so the listener then gets neither success nor
            // failure.
            e.printStackTrace();
        }
    }

    @Override
    public void onResponseSuccess(String bat_volumn, String sad_volumn, boolean isActive) {

        response.onResponseSuccess(bat_volumn, sad_volumn, isActive);
    }

    @Override
    public void onResponseFail(int errCode) {

        response.onResponseFail(errCode);
    }
}
