/*
 * Query command packet of type 0x08 without a body. SendPacket frames and encrypts it when
 * newPacket runs, and the Parcel path restores the encrypted bytes without building them again.
 */
package com.galtavia.blelocker.library.protocol.packet;

import android.os.Parcel;
import android.os.Parcelable;

import com.galtavia.blelocker.library.packet.SendPacket;

/**
 * 读取软件版本 软件版本查询
 */

public class QuerySoftVersionPacket extends SendPacket implements Parcelable {

    public static QuerySoftVersionPacket newPacket() {
        return new QuerySoftVersionPacket();
    }

    private QuerySoftVersionPacket() {
        // The byte[] cast avoids ambiguity with the Parcel constructor. The plain frame is fe 08
        // 00 08, since with no body the check equals the code.
        super((byte[]) null);
    }

    @Override
    public byte getCode() {
        return 0x08;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected QuerySoftVersionPacket(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<QuerySoftVersionPacket> CREATOR = new Parcelable.Creator<QuerySoftVersionPacket>() {
        @Override
        public QuerySoftVersionPacket createFromParcel(Parcel source) {
            return new QuerySoftVersionPacket(source);
        }

        @Override
        public QuerySoftVersionPacket[] newArray(int size) {
            return new QuerySoftVersionPacket[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

}
