/*
 * Drives one Bluetooth LE lock over GATT. connect() opens a link to the lock's address, and the
 * callback then discovers the lock's service, enables notifications and reacts to each
 * notification the lock sends. Notifications carry a status code, the lock state and a random
 * byte. The handler uses them to send a command 01 handshake, marks the lock ready on status 10
 * and then sends command 07 on every fifth notification. Outgoing commands are XOR-encrypted from
 * byte 5 on, with either the 256-byte map from getKeyMap or keyOrg itself, and end with a one-byte
 * checksum.
 */
package admin.sharedbikes.bloom.lock.omni

import admin.sharedbikes.bloom.App
import admin.sharedbikes.bloom.lock.BloomLock
import admin.sharedbikes.bloom.lock.LockType
import admin.sharedbikes.bloom.utils.logger.Log

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context

import java.util.Arrays
import java.util.UUID

class OmniLock
@Throws(BloomLock.RepublicException::class)
constructor(macAddress: String, callbacks: BloomLock.LockCallbacks) : BloomLock(macAddress, callbacks) {
    // Handshake stage: 0 means no command 01 has been sent on this link, 1 means it has been sent,
    // and 2 means the lock answered with status 9 or 10 and periodic command 07 writes are active.
    private var checkStatus: Int = 0

    var device: BluetoothDevice? = null
    private var mBLEGCWrite: BluetoothGattCharacteristic? = null
    private var mBLEGCNotify: BluetoothGattCharacteristic? = null

    private var mBLEGatt: BluetoothGatt? = null
    private var mBLEManager: BluetoothManager? = null
    private var mBLEAdapter: BluetoothAdapter? = null
    val TAG = "OMNI_BLE"

    // Raw byte 5 of the latest notification. getLockState treats 0 as unlocked and any other value
    // as locked.
    var lockState = 0
    // Set only when a status 10 notification arrives. Together with isLockConnected, it decides
    // isConnected().
    var isLockReady = false

    var isLockConnected = false

    // Placeholder key
    internal var keyOrg = ByteArray(16)
    // Each of these four bytes is combined with every byte of keyOrg in getKeyMap.
    private val inputKey = byteArrayOf(0x01, 0x02, 0x03, 0x04)
    // Set from the status code of the latest notification. It chooses whether command 01 is
    // encrypted with the key map or with keyOrg.
    private var hasMapKey: Boolean = false

    override fun isLockType(type: LockType): Boolean {
        TODO("not implemented")
    }

    override fun onScanRecordUpdated(device: BluetoothDevice, rssi: Int, scanRecord: ByteArray) {
        TODO("not implemented")
    }

    override fun onLockFound(device: BluetoothDevice, rssi: Int, scanRecord: ByteArray) {
        connect()
    }

    override fun initBLE() {

        // If App.instance is null, the cast to the non-null BluetoothManager type throws.
        mBLEManager = App.instance?.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        mBLEAdapter = mBLEManager?.adapter

        super.initBLE()
    }

    override fun connect() {
        if (isLockConnected) return
        // disconnect() dropped the adapter; a link the lock dropped leaves its client open
        if (mBLEAdapter == null) initBLE()
        mBLEGatt?.close()

        // getRemoteDevice accepts only upper-case hex addresses, so the address is normalised
        // first.
        device = mBLEAdapter?.getRemoteDevice(macAddress.toUpperCase())
        // autoConnect is false, so this is a single direct connection attempt, and every event for
        // it comes through mGattCallback.
        mBLEGatt = device?.connectGatt(App.instance, false, mGattCallback)
    }

    // close() stops the callbacks, so the state STATE_DISCONNECTED would clear is cleared here
    override fun disconnect() {
        mBLEGatt?.disconnect()
        mBLEGatt?.close()
        mBLEAdapter?.cancelDiscovery()
        isLockConnected = false
        isLockReady = false
        checkStatus = 0

        device = null
        mBLEManager = null
        mBLEGatt = null
        mBLEAdapter = null
    }

    // This maps any nonzero lockState to LOCKED, while the notification handler reports values
    // other than 0 and 1 as UNKNOWN.
    override fun getLockState(): LockCallbacks.LockState {
        return if (!isConnected()) LockCallbacks.LockState.UNKNOWN
        else if (lockState == 0) LockCallbacks.LockState.UNLOCKED
        else LockCallbacks.LockState.LOCKED
    }

    override fun isConnected(): Boolean {
        return isLockConnected && isLockReady
    }

    override fun lock() {

    }

    override fun unlock() {
        Log.i(TAG, "statusCheck: thread=${Thread.currentThread().name}")
        // getUnlockCommand fixes byte 3 at 100, so encryption starts at key map entry 100.
        writeToDevice(getUnlockCommand(getKeyMap(inputKey,keyOrg)))
    }

    // Returns the data it was given whenever the adapter and GATT client exist, even if the write
    // characteristic was never found and nothing was sent. Writes use no-response mode, so
    // onCharacteristicWrite is the only later signal.
    private fun writeToDevice(data: ByteArray): ByteArray? {

        if (mBLEAdapter == null) {
            Log.w(TAG, "writeToDevice: BluetoothAdapter not initialized")
            return null
        }
        if (mBLEGatt == null) {
            Log.w(TAG, "writeToDevice: mBLEGatt not initialized")
            return null
        }

        Log.i(TAG, "writeToDevice: encode 01 command=${toHexString(data)}")
        mBLEGCWrite?.value = data
        mBLEGCWrite?.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        if (mBLEGCWrite != null) {
            mBLEGatt?.writeCharacteristic(mBLEGCWrite)
        }

        return data
    }

    private val mGattCallback = object : BluetoothGattCallback() {

        // This counter lives on the callback object, so it is cleared only after a command 07 is
        // sent.
        private var notificationCount = 0

        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_DISCONNECTED -> {
                    callbacks.onLockDisconnected()
                    isLockConnected = false
                    isLockReady = false
                    checkStatus = 0
                    hasMapKey = false
                }
                BluetoothProfile.STATE_CONNECTED -> {
                    // The link is up, but isLockReady stays false until the lock reports status
                    // 10.
                    gatt?.discoverServices()
                    isLockConnected = true
                    isLockReady = false
                }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            gatt ?: return
            val services = gatt.services ?: return
            for (service in services) {
                Log.i(TAG, "onServicesDiscovered: service=${service.uuid.toString()}")
                // Both characteristics come from this one service, so a lock without it never gets
                // notifications enabled.
                if (service.uuid == UUIDS.SERVICE_UUID) {
                    val service = gatt.getService(UUIDS.SERVICE_UUID)
                    mBLEGCWrite = service.getCharacteristic(UUIDS.WRITE_UUID)
                    mBLEGCNotify = service.getCharacteristic(UUIDS.NOTIFY_UUID)
                    setCharacteristicNotification(mBLEGCNotify)
                }
            }
        }

        private fun setCharacteristicNotification(characteristic: BluetoothGattCharacteristic?) {
            // After disconnect() both fields are null, so a late discovery result enables nothing.
            if (mBLEAdapter == null || mBLEGatt == null) {
                Log.w(TAG, "setCharacteristicNotification: BluetoothAdapter not initialized")
                return
            }
            val descriptor = characteristic?.getDescriptor(UUIDS.DESCRIPTOR_UUID)
            descriptor?.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            // Writing the descriptor asks the lock to send notifications. onDescriptorWrite then
            // enables them locally.
            mBLEGatt?.writeDescriptor(descriptor)
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?) {
            // Reads bytes 4 and 5, and byte 11 on the handshake and command 07 paths, so
            // notifications are expected to be at least twelve bytes long.
            val value = characteristic?.value ?: return
            Log.i(TAG, "onCharacteristicChanged: ${Arrays.toString(value)}")
            val statusCode = value[4]
            lockState = value[5].toInt()
            Log.v("Lock STATUS " + (if (lockState == 0) "UNLOCKED" else "LOCKED"))
            Log.v("STATUS - " + statusCode)
            val state = if (lockState == 0) LockCallbacks.LockState.UNLOCKED
            else if (lockState ==1) LockCallbacks.LockState.LOCKED
            else  LockCallbacks.LockState.UNKNOWN

            callbacks.onLockStateChanged(state)
            // Branch order matters. Status 8 means the key map is in use. Any code with bit 3
            // clear, such as 0 to 7, means keyOrg is used. Both of these send command 01 only
            // while checkStatus is 0. Codes 9 and 10 have bit 3 set, so they reach the later
            // branches, and other codes with bit 3 set, such as 11, change nothing.
            if (statusCode.toInt() == 8) {
                hasMapKey = true
                if (checkStatus == 0) {
                    statusCheck(value[11])
                }
            } else if (statusCode.toInt() and 8 == 0) {
                hasMapKey = false
                if (checkStatus == 0) {
                    statusCheck(value[11])
                }
            } else if(statusCode.toInt() == 10 && !isLockReady) {
                checkStatus = 2
                isLockReady = true
                callbacks.onLockConnected()
            } else if(statusCode.toInt() == 9) {
                checkStatus = 2
            }

            // When checkStatus is 2, one command 07 goes out on the fifth counted notification,
            // for example the fifth notification after status 10, and the count restarts at 0.
            if (checkStatus == 2) {
                notificationCount++
                if (notificationCount >= 5) {
                    val keymap = getKeyMap(inputKey, keyOrg)
                    Log.v("Command 7 - keymap --- " + Arrays.toString(keymap))
                    writeToDevice(getCommand07(value[11], keymap))
                    notificationCount = 0
                }
            }

        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
            super.onCharacteristicWrite(gatt, characteristic, status)
            Log.v("On Characteristics write")
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int) {
            // This enables delivery on the local side once the lock has taken the descriptor
            // write.
            gatt?.setCharacteristicNotification(mBLEGCNotify, true)

        }
    }

    // Fixed identifiers for the lock's service, its write and notify characteristics, and the
    // descriptor written to enable notifications.
    object UUIDS {
        val SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
        val DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")
        val WRITE_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
        val NOTIFY_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")

    }

    // Fills all 256 entries: 4 values of j × 4 inputKey bytes × 16 keyOrg bytes. The entry at j*64
    // + k*16 + m is (inputKey[k] + 0x30 + j) xor keyOrg[m]. For example, index 81 uses j=1, k=1,
    // m=1, which gives (inputKey[1] + 0x31) xor keyOrg[1].
    private fun getKeyMap(inputKey: ByteArray, keyOrg: ByteArray): ByteArray {
        var cnt = 0
        val keyMap = ByteArray(256)

        Log.v("TEST 123 - INPUT KEY " + Arrays.toString(inputKey))
        Log.v("TEST 123 - KEY ORG " + Arrays.toString(keyOrg))


        for (j in 0..3) {
            for (key_byte in inputKey) {
                for (aByte in keyOrg) {
                    keyMap[cnt] = (key_byte + 0x30 + j xor aByte.toInt()).toByte()
                    cnt++
                }
            }
        }

        Log.v("TEST 123 - KEY ORG " + Arrays.toString(keyMap))


        return keyMap
    }

    // Expects a non-empty array. For an empty one, deleteCharAt(-1) throws.
    private fun toHexString(data: ByteArray): String {
        val buf = StringBuffer()
        buf.append("[")
        for (aData in data) {
            buf.append(String.format("%02X,", aData))
        }
        buf.deleteCharAt(buf.length - 1)
        buf.append("]")
        return buf.toString()
    }

    private fun getUnlockCommand(encodeArray: ByteArray): ByteArray {
        val command = byteArrayOf(0xab.toByte(), 0xDE.toByte(), 0x04, 0x20, 0x05, 0x80.toByte())
        command[3] = 100
        Log.v("${this.TAG}ENC", "from getUnlockCommand")
        return encryption(command, encodeArray)
    }

    // randNum becomes byte 3, which is sent in clear and also picks the first key map entry. For
    // randNum 0xF0, byte 5 is XORed with entry 240.
    private fun getCommand07(randNum: Byte, encodeArray: ByteArray): ByteArray {
        val command = byteArrayOf(0xab.toByte(), 0xDE.toByte(), 0x04, 0x20, 0x07, 0x16)
        command[3] = randNum
        Log.v("${this.TAG}ENC", "from getCommand07")
        return encryption(command, encodeArray)
    }

    private fun getCommand01(randNum: Byte, encodeArray: ByteArray): ByteArray {
        val command = byteArrayOf(0xab.toByte(), 0xDE.toByte(), 0x07, 0x20, 1, 1, 2, 3, 4)
        command[3] = randNum
        Log.v("${this.TAG}ENC", "from getCommand01")

        return encryption(command, encodeArray)
    }

    // Byte 3 is still the random number, but encryptionWithOrgkey ignores it. Bytes 5 to 8 are
    // XORed with keyOrg[0] to keyOrg[3].
    private fun getCommand01WithKeyOrg(randNum: Byte, encodeArray: ByteArray): ByteArray {
        val command = byteArrayOf(0xab.toByte(), 0xDE.toByte(), 0x07, 0x20, 1, 1, 2, 3, 4)
        command[3] = randNum
        Log.v("${this.TAG}ENCORG", "from getCommand01WithKeyOrg")
        return encryptionWithOrgkey(command, encodeArray)
    }

    // Bytes 0 to 4 are copied unchanged. From byte 5 on, each byte uses the next key map entry,
    // starting at unsigned byte 3. For example, with byte 3 = 0xFE, a 9-byte command uses entries
    // 254, 255, 0 and 1, because the index wraps at keyMap.size.
    private fun encryption(plain: ByteArray, keyMap: ByteArray): ByteArray {

        Log.v("${this.TAG}ENC", "plain " + toHexString(plain))
        Log.v("${this.TAG}ENC", "keyMap " + toHexString(keyMap))

        var keyIndex = 0xff and plain[3].toInt()

        val encrypted = ByteArray(plain.size)

        for (i in plain.indices) {
            if (i >= 5) {
                if (keyIndex >= keyMap.size) keyIndex = 0
                encrypted[i] = (0xff and (plain[i].toInt() xor keyMap[keyIndex].toInt())).toByte()
                keyIndex++
            } else
                encrypted[i] = plain[i]
        }
        return checkSum(encrypted)
    }

    // The key index starts at 0 and does not wrap, so orgkey must have at least plain.size − 5
    // bytes.
    private fun encryptionWithOrgkey(plain: ByteArray, orgkey: ByteArray): ByteArray {

        Log.v("${this.TAG}ENCORG", "plain " + toHexString(plain))
        Log.v("${this.TAG}ENCORG", "orgkey " + toHexString(orgkey))

        var keyIndex = 0

        val encrypted = ByteArray(plain.size)

        for (i in plain.indices) {
            if (i >= 5) {
                encrypted[i] = (0xff and (plain[i].toInt() xor orgkey[keyIndex].toInt())).toByte()
                keyIndex++
            } else
                encrypted[i] = plain[i]
        }
        return checkSum(encrypted)
    }

    // Appends one byte: the low byte of the sum of bytes 3 onward. The bytes are summed as signed
    // values, which leaves the low byte the same as an unsigned sum. For example, 0x10, 0x20, 0x30
    // gives 0x60, and a byte 0x80 adds −128, which still contributes 0x80 to the low byte.
    private fun checkSum(data: ByteArray): ByteArray {
        var checkSum = 0
        val encryptOnly = ByteArray(data.size + 1)
        Log.i("${this.TAG}ENC", "Check Sum Input : " + toHexString(data))
        for (i in data.indices) {
            encryptOnly[i] = data[i]
            if (i >= 3) checkSum += data[i]
        }
        encryptOnly[data.size] = (checkSum and 0xff).toByte()
        Log.i("${this.TAG}ENC", "Encrypted : " + toHexString(encryptOnly))
        return encryptOnly
    }

    // Sends command 01 with the notification's random byte. checkStatus becomes 1 either way, so
    // later status 8 or bit-3-clear notifications don't resend it on this link.
    private fun statusCheck(randNum: Byte) {
        Log.i(TAG, "statusCheck: thread=${Thread.currentThread().name}")
        if (hasMapKey) {
            val keymap = getKeyMap(inputKey, keyOrg)
            Log.v("KEYMAP - " + Arrays.toString(keymap))
            val command01 = getCommand01(randNum, keymap)
            Log.v("KEYMAP - COMMAND! - " + Arrays.toString(command01))
            writeToDevice(command01)
            checkStatus = 1
        } else {
            writeToDevice(getCommand01WithKeyOrg(randNum, keyOrg))
            checkStatus = 1
        }
    }
}
