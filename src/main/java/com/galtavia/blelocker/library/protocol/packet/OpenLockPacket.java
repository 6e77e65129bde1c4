/*
 * Command packet of type 0x01 that carries no body. SendPacket builds and encrypts the frame on
 * construction, and Parcel support restores those bytes unchanged.
 */
package com.galtavia.blelocker.library.protocol.packet;

import android.os.Parcel;
import android.os.Parcelable;

import com.galtavia.blelocker.library.packet.SendPacket;

/**
 * 开锁模式包
 */
public class OpenLockPacket extends SendPacket implements Parcelable {

    public static OpenLockPacket newPacket() throws Exception {
        return new OpenLockPacket();
    }

    private OpenLockPacket() {
        // The cast picks the byte[] constructor, because a bare null would match both that one and
        // the Parcel one. A null body gives the 4-byte frame fe 01 00 01, whose check equals the
        // code.
        super((byte[]) null);
    }

    @Override
    public byte getCode() {
        return 0x01;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected OpenLockPacket(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<OpenLockPacket> CREATOR = new Parcelable.Creator<OpenLockPacket>() {
        @Override
        public OpenLockPacket createFromParcel(Parcel source) {
            return new OpenLockPacket(source);
        }

        @Override
        public OpenLockPacket[] newArray(int size) {
            return new OpenLockPacket[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

}
