/*
 * Watches raw notification bytes for a close event and tells the wrapped listener when one
 * arrives. A notification counts only if it is recognised as a packet, its length exactly equals
 * the header's declared length plus four, and the packet passes validation. Data that fails any
 * check is dropped without a callback.
 */
package com.galtavia.blelocker.library.protocol.response;

import com.galtavia.blelocker.library.packet.Packet;
import com.galtavia.blelocker.library.packet.RecvPacket;
import com.galtavia.blelocker.library.protocol.ICloseListener;
import com.galtavia.blelocker.library.utils.ByteUtils;

import java.nio.ByteBuffer;

public class NotifyCloseWrap implements ICloseListener {
    private ICloseListener listener;

    public NotifyCloseWrap(ICloseListener listener) {
        this.listener = listener;
    }

    public void onNotify(byte[] data) {
        if (Packet.isPacket(data)) {
            //得到 合法 数据的长度
            int validLen = Packet.getPacketLen(data) + 4;
            // The buffer has the expected size, and copying at most that many bytes keeps a longer
            // notification from overflowing it. For example, a declared length of 6 gives a
            // 10-byte buffer.
            ByteBuffer validBuffer = ByteBuffer.allocate(validLen)
                    .put(data, 0, Math.min(data.length, validLen));
            if (data.length != validLen || !new RecvPacket(validBuffer.array()).isValidPacket()) {
                return;
            } else if (ByteUtils.ubyteToInt(new RecvPacket(validBuffer.array()).getCode()) == 135) {
                onNotifyClose();
            }
        }
    }

    @Override
    public void onNotifyClose() {
        listener.onNotifyClose();
    }
}
