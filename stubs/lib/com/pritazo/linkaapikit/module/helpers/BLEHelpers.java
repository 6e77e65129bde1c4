// Stand-in for the Linka SDK's BLEHelpers: wraps a scanned device as a Linka lock.
package com.pritazo.linkaapikit.module.helpers;

import android.bluetooth.BluetoothDevice;

import com.pritazo.linkaapikit.module.Lock.BLE.BluetoothLEDevice;

public class BLEHelpers {
    /** Null when onlyLinka is set and the device does not advertise a Linka name. */
    public static BluetoothLEDevice makeBluetoothLEDevice(BluetoothDevice device, int rssi, byte[] scanRecord, boolean onlyLinka) {
        String name = device.getName();
        if (onlyLinka && (name == null || !name.startsWith("LINKA"))) return null;
        return new BluetoothLEDevice(device);
    }
}
