/*
 * Command packet that switches the buzzer. newPacket puts 0x01 for on or 0x00 for off into a
 * one-byte body under type 0x04, and SendPacket frames and encrypts it on construction. The Parcel
 * constructor and CREATOR restore the encrypted bytes without building them again.
 */
package com.galtavia.blelocker.library.protocol.packet;

import android.os.Parcel;
import android.os.Parcelable;

import com.galtavia.blelocker.library.packet.SendPacket;

/**
 * 蜂鸣器数据包
 */
public class BuzzerPacket extends SendPacket implements Parcelable {

    /**
     * 开启/关闭 蜂鸣器
     * @param open {true} 开启	{false} 关闭
     */
    public static BuzzerPacket newPacket(boolean open) throws Exception {
        // The plain frame before the MD5 prefix is fe 04 01 01 04 for on and fe 04 01 00 05 for
        // off.
        byte[] data = new byte[]{
                open ? (byte) 0x01 : (byte) 0x00
        };
        return new BuzzerPacket(data);
    }

    private BuzzerPacket(byte[] data) {
        super(data);
    }

    @Override
    public byte getCode() {
        return 0x04;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected BuzzerPacket(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<BuzzerPacket> CREATOR = new Parcelable.Creator<BuzzerPacket>() {
        @Override
        public BuzzerPacket createFromParcel(Parcel source) {
            return new BuzzerPacket(source);
        }

        @Override
        public BuzzerPacket[] newArray(int size) {
            return new BuzzerPacket[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

}
