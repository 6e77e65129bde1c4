/*
 * Shared base for the lock's frames, laid out as head byte, type code, body length byte, body
 * bytes, then one check byte. It holds the frame bytes, their count and the body, and writes all
 * three to a Parcel in that order. Subclass Parcel constructors read them back through the
 * protected constructor before reading their own fields. The check code is an XOR over type,
 * length and body.
 */
package com.galtavia.blelocker.library.packet;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.galtavia.blelocker.library.utils.ByteUtils;

/**
 * 数据包基本类
 */

public abstract class Packet implements Parcelable {

    protected static class Head {
        /**
         * SendPacket writes this byte first, and isPacket compares data[0] against it.
         */
        static byte[] value = {(byte)0xfe};
    }

    /** 数据包最大长度 */
    public static final int PACKET_MAX_SIZE = 20;
    /** 数据包长度 */
    protected int SIZE = 0;
    /** 数据包数据 */
    protected byte[] BUFFER;
    /** 需要传输的数据 */
    protected Body body;

    public Packet() {}

    protected Packet(Parcel in) {
        this.SIZE = in.readInt();
        this.BUFFER = in.createByteArray();
        this.body = in.readParcelable(Body.class.getClassLoader());
    }

    /** 判断是否为数据包 */
    public static boolean isPacket(byte[] data) {
        // Four bytes is the shortest frame: head, code, length and check, with an empty body.
        return data != null && data.length >= 4 && data[0] == Head.value[0];
    }

    /** 解析出数据包的数据部分长度 */
    public static int getPacketLen(byte[] data) {
        // Index 2 is read without a length check, so callers must first make sure the array has at
        // least three bytes.
        return ByteUtils.ubyteToInt(data[2]);
    }

    /** 数据包类型 */
    public abstract byte getCode();
    /** 获取数据包的校验码  */
    public byte getCheckCode() {
        // With no body, the XOR over the code and a zero length is just the code, so the code is
        // returned directly.
        if (body == null) return getCode();
        byte check = 0x00;
        try {
            byte vlen = ByteUtils.intToByte(body.value.length);
            byte[] b1 = ByteUtils.byteMerger(getCode(), vlen);
            byte[] b2 = ByteUtils.byteMerger(b1, body.value);
            // Example: code 0x04, length 0x01 and body {0x01} give 0x04 ^ 0x01 ^ 0x01 = 0x04; the
            // head byte is never part of the check.
            for (byte b : b2) {
                check ^= b;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("sean", "^^^^^:" + e.toString());
            check = 0x00;
        }
        return check;
    }

    /** 获取数据长度 */
    public int getSize() {
        return SIZE;
    }
    /** 获取数据 */
    public byte[] getBytes() {
        return BUFFER;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.SIZE);
        dest.writeByteArray(this.BUFFER);
        dest.writeParcelable(this.body, flags);
    }

    public static class Body implements Parcelable {

        byte[] value;

        Body(byte[] data) {
            value = data;
        }

        int getSize() {
            return value.length;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeByteArray(this.value);
        }

        protected Body(Parcel in) {
            this.value = in.createByteArray();
        }

        public static final Creator<Body> CREATOR = new Creator<Body>() {
            @Override
            public Body createFromParcel(Parcel source) {
                return new Body(source);
            }

            @Override
            public Body[] newArray(int size) {
                return new Body[size];
            }
        };
    }

}
