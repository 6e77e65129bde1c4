// Stand-in for a TOP / RING+ lock (FF + 16 characters): decrypts the library's SendPacket frames on fff2, replies and notifies closing on fff1.
package standin.locks

import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import java.security.MessageDigest
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * Name `FF` + id (8) + duration (4 digits) + O open / R closed + voltage (3 digits). Writes gather until they
 * make whole AES/ECB blocks (key: the key string cut or '0'-padded to 16) holding the first 5 bytes of
 * MD5(frame) + frame `FE code len data chk` (chk = XOR of code, len, data) + zero padding; a bad MD5, chk or
 * framing is rejected with no reply. Replies (plain, same code): 01/09 open → `00`; 06 query → battery (2),
 * 0 (2), state (1 open). Closing notifies `FE 87 00 87`.
 */
class TopLockDevice(mac: String, val id: String = mac.replace(":", "").takeLast(8), var duration: Int = 0, var voltage: Int = 375,
                    key: String = "LOCK_KEY_PLACEHOLDER") : LockDevice(mac) {
    var locked = true
        private set
    private val aes = SecretKeySpec(key.padEnd(16, '0').take(16).toByteArray(), "AES")
    private var buf = ByteArray(0)
    private val rx = characteristic("0000fff1-0000-1000-8000-00805f9b34fb", PROPERTY_NOTIFY)
    override val services = listOf(service("0000fff0-0000-1000-8000-00805f9b34fb", rx, characteristic("0000fff2-0000-1000-8000-00805f9b34fb", PROPERTY_WRITE)))
    override val name get() = "FF$id%04d%s%03d".format(duration, if (locked) "R" else "O", voltage)

    override fun scanRecord() = ad(1, 6) + ad(9, name.toByteArray())

    /** The rider closes the lock by hand. */
    fun lockItself() { locked = true; reply(0x87) }

    override fun onConnected() { buf = ByteArray(0) }

    override fun onWrite(uuid: UUID, value: ByteArray) {
        buf += value
        if (buf.size % 16 != 0) return
        val p = Cipher.getInstance("AES/ECB/NoPadding").apply { init(Cipher.DECRYPT_MODE, aes) }.doFinal(buf).map { it.toInt() and 0xFF }
        val n = p[7] + 4
        if (p[5] == 0xFE && buf.size < (n + 5 + 15) / 16 * 16) return
        val f = p.subList(5, minOf(p.size, 5 + n))
        val ok = f[0] == 0xFE && f.size == n && f.drop(1).dropLast(1).fold(0) { a, b -> a xor b } == f.last() && p.drop(5 + n).all { it == 0 } &&
                MessageDigest.getInstance("MD5").digest(ByteArray(n) { f[it].toByte() }).take(5).map { it.toInt() and 0xFF } == p.take(5)
        val message = buf
        buf = ByteArray(0)
        when {
            !ok -> reject(message)
            f[1] == 1 || f[1] == 9 -> { locked = false; reply(f[1], 0) }
            f[1] == 6 -> reply(6, voltage shr 8, voltage and 0xFF, 0, 0, if (locked) 0 else 1)
            else -> reject(message)
        }
    }

    private fun reply(code: Int, vararg data: Int) {
        val f = intArrayOf(0xFE, code, data.size, *data)
        notify(rx, ByteArray(f.size + 1) { (if (it < f.size) f[it] else f.drop(1).fold(0) { a, b -> a xor b }).toByte() })
    }
}
