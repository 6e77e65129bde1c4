/*
 * Command packet of type 0x05 with a fixed one-byte body of 0x00. SendPacket frames and encrypts
 * it when newPacket builds it, and Parcel support restores those encrypted bytes without building
 * them again.
 */
package com.galtavia.blelocker.library.protocol.packet;

import android.os.Parcel;
import android.os.Parcelable;

import com.galtavia.blelocker.library.packet.SendPacket;

/**
 * 退出出厂模式
 */

public class ExitFactoryPacket extends SendPacket implements Parcelable {

    public static ExitFactoryPacket newPacket() {
        // The body is a single zero byte, not empty, so the length byte is 1 and the check is 0x05
        // ^ 0x01 ^ 0x00 = 0x04.
        byte[] data = new byte[]{
                (byte) 0x00
        };
        return new ExitFactoryPacket(data);
    }

    private ExitFactoryPacket(byte[] data) {
        super(data);
    }

    @Override
    public byte getCode() {
        return 0x05;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected ExitFactoryPacket(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<ExitFactoryPacket> CREATOR = new Parcelable.Creator<ExitFactoryPacket>() {
        @Override
        public ExitFactoryPacket createFromParcel(Parcel source) {
            return new ExitFactoryPacket(source);
        }

        @Override
        public ExitFactoryPacket[] newArray(int size) {
            return new ExitFactoryPacket[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

}
