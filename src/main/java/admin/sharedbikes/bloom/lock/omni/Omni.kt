/*
 * Adapts BloomLock for a Bluetooth lock whose connect, scan, lock and unlock hooks do nothing,
 * while its state queries give fixed or stored answers.
 */
package admin.sharedbikes.bloom.lock.omni

import admin.sharedbikes.bloom.lock.BloomLock
import admin.sharedbikes.bloom.lock.LockType

import android.bluetooth.BluetoothDevice

class Omni @Throws(BloomLock.RepublicException::class)
constructor(macAddress: String, callbacks: BloomLock.LockCallbacks) : BloomLock(macAddress, callbacks) {

    /**
     * Starts false and no method here changes it, so isConnected returns false unless outside code
     * sets it.
     */
    var isLockConnected: Boolean = false

    override fun connect() {

    }

    override fun disconnect() {

    }

    /**
     * Returns BUTTON_PRESSED regardless of the device's state.
     */
    override fun getLockState() = LockCallbacks.LockState.BUTTON_PRESSED

    override fun isConnected() = isLockConnected

    override fun onLockFound(device: BluetoothDevice, rssi: Int, scanRecord: ByteArray) {

    }

    override fun onScanRecordUpdated(device: BluetoothDevice, rssi: Int, scanRecord: ByteArray) {

    }

    override fun lock() {

    }

    override fun unlock() {

    }

    /**
     * Returns true for any LockType, so every type check against this lock passes.
     */
    override fun isLockType(type: LockType): Boolean {

        return true
    }
}
