/*
 * Parses a raw received frame into a type code, an optional body and a check byte, and keeps the
 * whole array as the buffer. Parsing rejects nothing. A short or truncated array leaves the body
 * empty and the check code zero. isValidPacket is what separates a usable frame from a bad one, by
 * repeating the length test and comparing the stored check byte with a freshly computed XOR.
 * Parcel support appends the code and the check code after the base fields.
 */
package com.galtavia.blelocker.library.packet;

import android.os.Parcel;
import android.os.Parcelable;

import com.galtavia.blelocker.library.utils.ByteUtils;

/**
 * 接收数据包
 */
public class RecvPacket extends Packet implements Parcelable {
    /** 数据包类型 */
    private byte code;

    /** 数据包校验码 */
    private byte checkCode;

    public RecvPacket(byte[] data) {
        SIZE = data.length;
        BUFFER = data;
        // A one-byte array has no code slot, so the code falls back to 0.
        code = data.length > 1 ? data[1] : 0;
        boolean complete = isComplete(data);
        // The length byte is trusted only after isComplete confirms the array holds that many body
        // bytes plus the check byte.
        int bodyLen = complete ? getPacketLen(data) : 0;
        if (complete && bodyLen > 0) {
            try {
                byte[] bodyBytes = ByteUtils.byteCut(data, 3, bodyLen);
                body = new Body(bodyBytes);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (complete) {
            // The check byte follows the body directly; for example, bodyLen 2 needs at least 6
            // bytes and reads data[5].
            checkCode = data[3 + bodyLen];
        }
    }

    /** 判断数据长度是否包含完整的数据部分和校验码 */
    private static boolean isComplete(byte[] data) {
        // Needs at least 4 + bodyLen bytes so that index 3 + bodyLen exists; the && makes
        // getPacketLen run only once the array has more than 3 bytes.
        return data != null && data.length > 3 && data.length > 3 + getPacketLen(data);
    }

    /** 判断该数据包是否接收正确 */
    public boolean isValidPacket() {
        return isComplete(BUFFER) && checkCode == getCheckCode();
    }

    /** 包类型 */
    @Override
    public byte getCode() {
        return code;
    }

    /** 获取数据包中所携带的数据 */
    public byte[] getData() {
        return body != null ? body.value : ByteUtils.EMPTY_BYTES;
    }

    /** 判断错误码 */
    public int analyseErrorCode() {
        // A missing body counts as 0x00. Bytes 0xff down to 0xf9 map to -17 down to -23, and every
        // other byte, including that 0x00 case, yields -24.
        byte v = body == null ? 0x00 : body.value[0];
        if (v == (byte) 0xff) {
            return -17;
        } else if (v == (byte) 0xfe) {
            return -18;
        } else if (v == (byte) 0xfd) {
            return -19;
        } else if (v == (byte) 0xfc) {
            return -20;
        } else if (v == (byte) 0xfb) {
            return -21;
        } else if (v == (byte) 0xfa) {
            return -22;
        } else if (v == (byte) 0xf9) {
            return -23;
        } else {
            return -24;
        }
    }

    public static final Parcelable.Creator<RecvPacket> CREATOR = new Parcelable.Creator<RecvPacket>() {
        @Override
        public RecvPacket createFromParcel(Parcel source) {
            return new RecvPacket(source);
        }

        @Override
        public RecvPacket[] newArray(int size) {
            return new RecvPacket[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte(code);
        dest.writeByte(checkCode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private RecvPacket(Parcel in) {
        super(in);
        this.code = in.readByte();
        this.checkCode = in.readByte();
    }

}
