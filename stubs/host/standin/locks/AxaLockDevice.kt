// Stand-in for an AXA ERL2 lock (AXA:<uid>): takes the cloud e-key and one-time passkeys on 1525, reports its state on 1524.
package standin.locks

import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import java.util.UUID

/**
 * The first 6 writes of a connection are the e-key segments (4 to 20 bytes each); every later write is a
 * passkey, refused if it was used before or is an e-key segment. A passkey opens a closed lock, which then
 * notifies `00 00`; closing notifies `01 00`. Reads of 1524 give the same two bytes.
 */
class AxaLockDevice(mac: String, val uid: String) : LockDevice(mac) {
    override val name = "AXA:$uid"
    var locked = true
        private set
    /** The e-key segments (hex) taken in this connection. */
    val ekey = mutableListOf<String>()
    private val used = HashSet<String>()
    private val state = characteristic("00001524-e513-11e5-9260-0002a5d5c51b", PROPERTY_READ or PROPERTY_NOTIFY, byteArrayOf(1, 0))
    override val services = listOf(service("00001523-e513-11e5-9260-0002a5d5c51b",
            characteristic("00001525-e513-11e5-9260-0002a5d5c51b", PROPERTY_WRITE), state))

    override fun scanRecord() = ad(1, 6) + ad(9, name.toByteArray())

    /** The rider closes the lock by hand. */
    fun lockItself() = set(true)

    override fun onConnected() = ekey.clear()

    override fun onWrite(uuid: UUID, value: ByteArray) {
        val hex = hex(value)
        when {
            ekey.size < 6 -> if (value.size in 4..20) ekey += hex else reject(value)
            hex in ekey || !used.add(hex) -> reject(value)
            locked -> set(false)
        }
    }

    private fun set(locked: Boolean) {
        this.locked = locked
        notify(state, byteArrayOf(if (locked) 1 else 0, 0))
    }
}
