/*
 * Command packet of type 0x09 that carries no body. SendPacket frames it, prefixes the MD5 bytes
 * and encrypts it at construction, and the Parcel constructor with CREATOR restores that encrypted
 * buffer as it is.
 */
package com.galtavia.blelocker.library.protocol.packet;

import android.os.Parcel;
import android.os.Parcelable;

import com.galtavia.blelocker.library.packet.SendPacket;

/**
 * 开锁但不蜂鸣模式包
 */

public class OpenLockWithoutBeepPacket extends SendPacket implements Parcelable {

    public static OpenLockWithoutBeepPacket newPacket() throws Exception {
        return new OpenLockWithoutBeepPacket();
    }

    private OpenLockWithoutBeepPacket() {
        // The cast selects the byte[] constructor over the Parcel one. With a null body the plain
        // frame is fe 09 00 09, because the check equals the code.
        super((byte[]) null);
    }

    @Override
    public byte getCode() {
        return 0x09;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected OpenLockWithoutBeepPacket(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<OpenLockWithoutBeepPacket> CREATOR = new Parcelable.Creator<OpenLockWithoutBeepPacket>() {
        @Override
        public OpenLockWithoutBeepPacket createFromParcel(Parcel source) {
            return new OpenLockWithoutBeepPacket(source);
        }

        @Override
        public OpenLockWithoutBeepPacket[] newArray(int size) {
            return new OpenLockWithoutBeepPacket[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

}
