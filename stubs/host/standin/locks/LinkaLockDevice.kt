// Stand-in for a Linka lock (LINKA…): the wire format of the Linka SDK stand-in's LockController (one-byte commands and state frames).
package standin.locks

import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import java.util.UUID

/** Command 01 lock / 02 unlock on a0e1b001; the state on a0e1b002: 0 locked, 1 unlocked, 2 locking, 3 unlocking. */
class LinkaLockDevice(mac: String) : LockDevice(mac) {
    override val name = "LINKA-" + mac.replace(":", "").takeLast(4)
    var locked = true
        private set
    private val status = characteristic("a0e1b002-5c3d-4b8e-9e7a-2f1c0d3b4a50", PROPERTY_NOTIFY)
    override val services = listOf(service("a0e1b000-5c3d-4b8e-9e7a-2f1c0d3b4a50", characteristic("a0e1b001-5c3d-4b8e-9e7a-2f1c0d3b4a50", PROPERTY_WRITE), status))

    override fun scanRecord() = ad(1, 6) + ad(9, name.toByteArray())

    override fun onNotifyEnabled(uuid: UUID) = state()

    override fun onWrite(uuid: UUID, value: ByteArray) {
        if (value.size != 1 || value[0] !in 1..2) return reject(value)
        val lock = value[0].toInt() == 1
        if (lock != locked) notify(status, byteArrayOf(if (lock) 2 else 3))
        locked = lock
        state()
    }

    private fun state() = notify(status, byteArrayOf(if (locked) 0 else 1))
}
