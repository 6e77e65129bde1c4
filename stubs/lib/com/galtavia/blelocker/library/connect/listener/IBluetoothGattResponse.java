// Stand-in for the TOP lock library's IBluetoothGattResponse: the GATT callbacks BluetoothGattResponse forwards.
package com.galtavia.blelocker.library.connect.listener;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

public interface IBluetoothGattResponse extends WriteCharacterListener, EnableNotifyListener {
    void onConnectionStateChange(int status, int newState);
    void onServicesDiscovered(int status);
    void onDescriptorWrite(BluetoothGattDescriptor descriptor, int status);
    default void onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status, byte[] value) {}
    default void onDescriptorRead(BluetoothGattDescriptor descriptor, int status, byte[] value) {}
    default void onReadRemoteRssi(int rssi, int status) {}
}
