// Stand-in for the Linka SDK's BluetoothLEDevice: a scanned Linka lock.
package com.pritazo.linkaapikit.module.Lock.BLE;

import android.bluetooth.BluetoothDevice;

public class BluetoothLEDevice {
    private final BluetoothDevice device;

    public BluetoothLEDevice(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }
}
