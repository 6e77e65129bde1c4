// Stand-in for the TOP lock library's BleGattProfile: the services found on the lock.
package com.galtavia.blelocker.library.model;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.List;

public class BleGattProfile {
    private final List<BluetoothGattService> services;

    public BleGattProfile(List<BluetoothGattService> services) {
        this.services = services;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (BluetoothGattService s : services) {
            sb.append("Service: ").append(s.getUuid()).append('\n');
            for (BluetoothGattCharacteristic c : s.getCharacteristics()) sb.append("  Character: ").append(c.getUuid()).append('\n');
        }
        return sb.toString();
    }
}
