/*
 * Adapts Android's BluetoothGattCallback to the library's IBluetoothGattResponse listener. Each
 * overridden callback drops the BluetoothGatt argument and forwards the status, connection state,
 * RSSI, characteristic or descriptor to the one listener given at construction. For characteristic
 * reads, writes and change notifications, and for descriptor reads, it also takes the current
 * bytes with getValue() and passes them as a separate argument. Descriptor writes, service
 * discovery, RSSI and connection changes carry no value.
 */
package com.galtavia.blelocker.library.connect.response;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.galtavia.blelocker.library.connect.listener.IBluetoothGattResponse;

/**
 * BluetoothGattCallback响应
 */
@TargetApi(18)
public class BluetoothGattResponse extends BluetoothGattCallback {
    /**
     * Set once by the constructor and used by every callback, so it must not be null or the first
     * GATT event throws.
     */
    private IBluetoothGattResponse response;

    public BluetoothGattResponse(IBluetoothGattResponse r) {
        response = r;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        response.onConnectionStateChange(status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        response.onServicesDiscovered(status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        response.onCharacteristicRead(characteristic, status, characteristic.getValue());
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        response.onCharacteristicWrite(characteristic, status, characteristic.getValue());
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        response.onCharacteristicChanged(characteristic, characteristic.getValue());
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        response.onDescriptorWrite(descriptor, status);
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        response.onDescriptorRead(descriptor, status, descriptor.getValue());
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        response.onReadRemoteRssi(rssi, status);
    }
}
