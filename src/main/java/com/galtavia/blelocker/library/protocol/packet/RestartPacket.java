/*
 * Command packet of type 0x03 with no body. SendPacket frames and encrypts it at construction, and
 * CREATOR restores those encrypted bytes from a Parcel unchanged.
 */
package com.galtavia.blelocker.library.protocol.packet;

import android.os.Parcel;
import android.os.Parcelable;

import com.galtavia.blelocker.library.packet.SendPacket;

/**
 * 重启LOCK指令数据包
 */

public class RestartPacket extends SendPacket implements Parcelable {

    public static RestartPacket newPacket() {
        return new RestartPacket();
    }

    private RestartPacket() {
        // The cast selects the byte[] constructor. The plain frame is fe 03 00 03, with the check
        // equal to the code.
        super((byte[]) null);
    }

    @Override
    public byte getCode() {
        return 0x03;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected RestartPacket(Parcel in) {
        super(in);
    }

    public static final Creator<RestartPacket> CREATOR = new Creator<RestartPacket>() {
        @Override
        public RestartPacket createFromParcel(Parcel source) {
            return new RestartPacket(source);
        }

        @Override
        public RestartPacket[] newArray(int size) {
            return new RestartPacket[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

}
