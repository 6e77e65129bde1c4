/*
 * Query command packet of type 0x06 without a body. SendPacket frames and encrypts it at
 * construction, and the Parcel path restores those encrypted bytes unchanged.
 */
package com.galtavia.blelocker.library.protocol.packet;

import android.os.Parcel;
import android.os.Parcelable;

import com.galtavia.blelocker.library.packet.SendPacket;

/**
 * 查询开锁状态数据包
 */

public class QueryOpenStatePacket extends SendPacket implements Parcelable {

    public static QueryOpenStatePacket newPacket() {
        return new QueryOpenStatePacket();
    }

    private QueryOpenStatePacket() {
        // The byte[] cast avoids ambiguity with the Parcel constructor. The resulting plain frame
        // is fe 06 00 06, with the check equal to the code.
        super((byte[]) null);
    }

    @Override
    public byte getCode() {
        return 0x06;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected QueryOpenStatePacket(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<QueryOpenStatePacket> CREATOR = new Parcelable.Creator<QueryOpenStatePacket>() {
        @Override
        public QueryOpenStatePacket createFromParcel(Parcel source) {
            return new QueryOpenStatePacket(source);
        }

        @Override
        public QueryOpenStatePacket[] newArray(int size) {
            return new QueryOpenStatePacket[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

}
