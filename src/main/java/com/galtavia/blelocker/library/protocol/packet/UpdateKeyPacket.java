/*
 * Command packet of type 0x02 whose body is the bytes of the new key string. Like every
 * SendPacket, it is encrypted with the key held in Global.key when the packet is built, so the new
 * key travels under the current one. Parcel support restores the encrypted bytes unchanged.
 */
package com.galtavia.blelocker.library.protocol.packet;

import android.os.Parcel;
import android.os.Parcelable;

import com.galtavia.blelocker.library.packet.SendPacket;

/**
 * 更改秘钥数据包
 */

public class UpdateKeyPacket extends SendPacket implements Parcelable {
    /**
     * 更改秘钥
     * @param newKey 新秘钥
     */
    public static UpdateKeyPacket newPacket(String newKey) throws Exception {
        // getBytes() uses the platform default charset, and a null newKey throws a
        // NullPointerException before any packet is built.
        byte[] data = newKey.getBytes();
        return new UpdateKeyPacket(data);
    }

    private UpdateKeyPacket(byte[] data) {
        super(data);
    }

    @Override
    public byte getCode() {
        return 0x02;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected UpdateKeyPacket(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<UpdateKeyPacket> CREATOR = new Parcelable.Creator<UpdateKeyPacket>() {
        @Override
        public UpdateKeyPacket createFromParcel(Parcel source) {
            return new UpdateKeyPacket(source);
        }

        @Override
        public UpdateKeyPacket[] newArray(int size) {
            return new UpdateKeyPacket[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

}
