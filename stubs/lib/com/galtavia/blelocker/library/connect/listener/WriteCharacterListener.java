// Stand-in for the TOP lock library's WriteCharacterListener.
package com.galtavia.blelocker.library.connect.listener;

import android.bluetooth.BluetoothGattCharacteristic;

public interface WriteCharacterListener {
    void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status, byte[] value);
}
