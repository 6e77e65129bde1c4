// Stand-in for a Republic LOCK+DOCK lock (A2B): advertises its pre-lock code, answers the pin-state read (2b01), checks unlock codes written to 2b02.
package standin.locks

import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID

/**
 * Scan record bytes 9-10 bike number, 11-26 pre-lock code, 27-28 3200 + power. A write to 2b02 opens the lock
 * when it is the unlock code the backend makes for this lock: the first 16 bytes of SHA-256 over
 * "MAC|option|Base64(pre-lock code)", option "unlock" with the pin docked (the pin is then released) or "cable".
 * Other writes (such as an update code) are kept in [writes] and [rejected].
 */
class RepublicLockDevice(mac: String, var bikeNumber: Int = 1, var power: Int = 80,
                         var preLockCode: ByteArray = MessageDigest.getInstance("MD5").digest(mac.toByteArray())) : LockDevice(mac) {
    override val name = "A2B"
    private val pin = characteristic("00002b01-0000-1000-8000-00805f9b34fb", PROPERTY_READ, byteArrayOf(1))
    override val services = listOf(service("00002b00-0000-1000-8000-00805f9b34fb", pin, characteristic("00002b02-0000-1000-8000-00805f9b34fb", PROPERTY_WRITE)))
    /** The pin is in the dock (read value 01, else 00); a test sets it to dock the pin again. */
    var pinInserted = true
        set(v) { field = v; pin.value = byteArrayOf(if (v) 1 else 0) }
    /** The option of the last unlock code taken ("unlock" or "cable"). */
    var opened: String? = null
        private set

    /** Name; manufacturer data (company FFFF, bike number, pre-lock code, power). */
    override fun scanRecord() = ad(9, name.toByteArray()) +
            ad(0xFF, byteArrayOf(-1, -1, (bikeNumber shr 8).toByte(), bikeNumber.toByte()) + preLockCode + byteArrayOf((3200 + power shr 8).toByte(), (3200 + power).toByte()))

    fun unlockCode(option: String): String {
        val h = MessageDigest.getInstance("SHA-256").digest("$mac|$option|${Base64.getEncoder().encodeToString(preLockCode)}".toByteArray())
        return hex(h.copyOf(16))
    }

    override fun onWrite(uuid: UUID, value: ByteArray) {
        val option = if (pinInserted) "unlock" else "cable"
        if (hex(value) == unlockCode(option)) { opened = option; pinInserted = false } else reject(value)
    }
}
