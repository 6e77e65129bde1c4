// Stand-in for an Omni lock (BLOOM1, BLOOM2 cable, KKSLOCK BL10): OmniLock's frames, key stream and status notifications over Nordic UART.
package standin.locks

import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
import java.util.Random
import java.util.UUID

/**
 * Notifies `AB DE 0A 00 status state volt volt 00 00 00 R SUM` (status = 8 if it has the map key, + 2 once
 * authenticated; state 0 open, 1 closed). Takes frames `AB DE LEN R CMD payload SUM` whose payload is XORed
 * with the key map from R (or with keyOrg for an auth before the map key): 01 auth (01 02 03 04, R of the last
 * notification), 05 unlock (80), 07 keep-alive (16, R of the last notification). Anything else is rejected.
 */
class OmniLockDevice(mac: String, override val name: String = "BLOOM1", var voltage: Int = 370, var mapKey: Boolean = true, private val keyOrg: ByteArray = ByteArray(16)) : LockDevice(mac) {
    var locked = true
        private set
    var authenticated = false
        private set
    var keepAlives = 0
        private set
    private var r = 0
    private val random = Random(mac.hashCode().toLong())
    private val input = byteArrayOf(1, 2, 3, 4)
    private val keyMap = ByteArray(256) { keyOrg[it % 16].toInt().xor(input[it / 16 % 4] + 0x30 + it / 64).toByte() }
    private val tx = characteristic("6e400003-b5a3-f393-e0a9-e50e24dcca9e", PROPERTY_NOTIFY)
    override val services = listOf(service("6e400001-b5a3-f393-e0a9-e50e24dcca9e",
            characteristic("6e400002-b5a3-f393-e0a9-e50e24dcca9e", PROPERTY_WRITE or PROPERTY_WRITE_NO_RESPONSE), tx))

    /** Flags; manufacturer data (company FFFF, MAC, state at byte 13, voltage at 14-15); name. */
    override fun scanRecord() = ad(1, 6) + ad(0xFF, 0xFF, 0xFF, *mac.split(":").map { it.toInt(16) }.toIntArray(), if (locked) 1 else 0, voltage shr 8, voltage and 0xFF) + ad(9, name.toByteArray())

    /** The rider closes the lock by hand. */
    fun lockItself() { locked = true; status() }

    override fun onConnected() { authenticated = false }

    override fun onNotifyEnabled(uuid: UUID) = status()

    override fun onWrite(uuid: UUID, value: ByteArray) {
        val f = value.map { it.toInt() and 0xFF }
        val ok = f.size >= 7 && f[0] == 0xAB && f[1] == 0xDE && f[2] == f.size - 3 && f.subList(3, f.size - 1).sum() and 0xFF == f.last()
        val org = ok && f[4] == 1 && !mapKey
        val p = if (ok) List(f.size - 6) { f[it + 5] xor (if (org) keyOrg[it].toInt() else keyMap[(f[3] + it) % 256].toInt()) and 0xFF } else emptyList()
        when {
            ok && f[4] == 1 && f[3] == r && p == listOf(1, 2, 3, 4) -> { authenticated = true; mapKey = true; status() }
            ok && f[4] == 5 && authenticated && p == listOf(0x80) -> { locked = false; status() }
            ok && f[4] == 7 && authenticated && f[3] == r && p == listOf(0x16) -> keepAlives++
            else -> reject(value)
        }
    }

    private fun status() {
        r = random.nextInt(256)
        val b = intArrayOf(0xAB, 0xDE, 0x0A, 0, (if (mapKey) 8 else 0) + (if (authenticated) 2 else 0), if (locked) 1 else 0, voltage shr 8, voltage and 0xFF, 0, 0, 0, r)
        notify(tx, ByteArray(13) { (if (it < 12) b[it] else b.drop(3).sum()).toByte() })
    }
}
