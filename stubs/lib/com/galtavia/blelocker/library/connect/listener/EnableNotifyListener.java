// Stand-in for the TOP lock library's EnableNotifyListener: notifications of the lock.
package com.galtavia.blelocker.library.connect.listener;

import android.bluetooth.BluetoothGattCharacteristic;

public interface EnableNotifyListener {
    void onCharacteristicChanged(BluetoothGattCharacteristic characteristic, byte[] value);
}
