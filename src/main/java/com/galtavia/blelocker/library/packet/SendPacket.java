/*
 * Builds an outgoing frame at construction time and keeps only its encrypted form as the buffer.
 * The constructor wraps the data as the body and takes the key from Global.key through str2Len2.
 * parseBytes then lays out the head, code, length, body and XOR check, prefixes five MD5 bytes,
 * pads the result through wrapLen16 and encrypts it with AESCoder. Subclasses only supply the type
 * code.
 */
package com.galtavia.blelocker.library.packet;

import android.os.Parcel;
import android.os.Parcelable;

import com.galtavia.blelocker.library.utils.AESCoder;
import com.galtavia.blelocker.library.utils.ByteUtils;
import com.galtavia.blelocker.library.utils.Global;
import com.galtavia.blelocker.library.utils.MD5Utils;
import com.galtavia.blelocker.library.utils.StringUtils;

import java.nio.ByteBuffer;

/**
 * 发送数据包 <br/>
 *     包头 + 类型 + 数据长度 + DATA + 校验码，前面加上MD5的前5个字节，补齐16位后用秘钥AES加密
 */

public abstract class SendPacket extends Packet implements Parcelable  {

    /**
     * 构造
     * @param data 需要传输的数据，秘钥取自 <b>{@link Global#key}</b>
     */
    public SendPacket(byte[] data) {
        if (data != null) body = new Body(data);
        byte[] key = ByteUtils.EMPTY_BYTES;
        if (StringUtils.isNotEmpty(Global.key)) {
            // Global.key is read once, here, so it must be set before the packet is built;
            // changing it later does not alter an existing packet.
            key = ByteUtils.str2Len2(Global.key, 16).getBytes();
        }
        // parseBytes calls getCode() before the subclass constructor body runs, so getCode must
        // not depend on subclass instance fields; each shown subclass returns a constant.
        BUFFER = parseBytes(key);
        SIZE = BUFFER.length;
    }

    protected SendPacket(Parcel in) {
        // Restores the already encrypted buffer unchanged; nothing is encrypted again.
        super(in);
    }

    /**
     * 将数据数组加上包头 数据长度 校验码装配成数据包数据，同时进行加密
     * @param key 秘钥[密码]
     * @return 加密后的数据包数组
     */
    private byte[] parseBytes(byte[] key) {
        int bufferLen = 4 + (body != null ? body.getSize() : 0);
        int vl = body != null ? body.value.length : 0;
        ByteBuffer buffer = ByteBuffer.allocate(bufferLen);
        buffer.put(Head.value);
        buffer.put(getCode());
        byte vlen = ByteUtils.intToByte(vl);
        buffer.put(vlen);
        if (body != null) buffer.put(body.value);
        buffer.put(getCheckCode());
        byte[] data = buffer.array();
        byte[] md5Arr = MD5Utils.getMD5(data);
        byte[] AESbytes = null;
        try {
            byte[] md5Data = ByteUtils.byteCut(md5Arr, 0, 5);
            data = ByteUtils.byteMerger(md5Data, data);
            // Example: a one-byte body gives a 5-byte frame, which becomes 10 bytes with the MD5
            // prefix before padding.
            data = ByteUtils.wrapLen16(data);
            AESbytes = AESCoder.encode(key, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return AESbytes;
    }

    @Override
    public String toString() {
        return "DataPacket{" +
                "code = " + getCode() +
                ", size=" + SIZE +
                '}';
    }

}
