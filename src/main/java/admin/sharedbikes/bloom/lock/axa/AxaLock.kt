/*
 * Controls a Bluetooth Low Energy bike lock through a key and a set of one-time passkeys fetched
 * from a web service. When the lock is found, the device name is used to look up the lock's id,
 * and the id is used to request a key and 32 passkeys. Only then does connect() open a GATT link.
 * The link goes through service discovery, then enabling notifications, then writing the key
 * segments. Every write passes through a single queue that sends one item at a time and moves on
 * only after a successful write callback. Lock state arrives through notifications and reads and
 * is decoded in processData().
 */
package admin.sharedbikes.bloom.lock.axa

import admin.sharedbikes.bloom.App
import admin.sharedbikes.bloom.lock.BloomLock
import admin.sharedbikes.bloom.lock.LockType
import admin.sharedbikes.bloom.lock.axa.network.RetrofitInstance
import admin.sharedbikes.bloom.lock.axa.network.details.LockDetailsResponse
import admin.sharedbikes.bloom.lock.axa.network.ekey.EkeyRequest
import admin.sharedbikes.bloom.lock.axa.network.ekey.EkeyResponse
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
import java.util.LinkedList
import java.util.Timer
import java.util.UUID
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Axa secure lock using ekeys
 * Uses [Retrofit] to obtain and staging ekeys from Axa's servers
 */
class AxaLock @Throws(BloomLock.RepublicException::class) constructor(
    macAddress: String,
    callbacks: BloomLock.LockCallbacks
) : BloomLock(macAddress, callbacks) {
    /**
     * UUIDs of the lock's service, its write and notify characteristics, and the standard Client
     * Characteristic Configuration descriptor (0x2902), which is written to turn notifications on.
     */
    object UUIDS {
        val SERVICE_UUID: UUID = UUID.fromString("00001523-e513-11e5-9260-0002a5d5c51b")
        val DESCRIPTOR_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        val WRITE_UUID: UUID = UUID.fromString("00001525-e513-11e5-9260-0002a5d5c51b")
        val NOTIFY_UUID: UUID = UUID.fromString("00001524-e513-11e5-9260-0002a5d5c51b")
    }

    val TAG = "Axa"


    /**
     * Server-side lock id from the details lookup. unlock() needs it to request a fresh key once
     * the passkeys run out.
     */
    private var lock_id: String? = ""
    /**
     * Dash-separated hex segments, each sent as its own write by sendEkey(). An empty value stops
     * connect() from opening a link.
     */
    private var ekey: String = ""
    /**
     * Set only by processData(): true after an unlocked report, false after a locked report.
     */
    var isLockOpen = false
        private set
    // JVM getter renamed so it does not clash with getLockState() returning LockState
    @get:JvmName("getLockState_2")
    var lockState = 0
    /**
     * Set true when the GATT link reaches the connected state. isLockReady becomes true later,
     * once six writes have succeeded on that link.
     */
    var isLockConnected = false
    var isLockReady = false
    private var statusCheck: Timer? = null
    var device: BluetoothDevice? = null
    private var scanRecord: ByteArray? = null
    /**
     * Cleared on disconnect; nothing in this class reads it.
     */
    private var hasMapKey = false
    /**
     * Takes the Bluetooth manager from the application context and keeps its adapter, then hands
     * over to the base initialisation.
     */
    override fun initBLE() {
        mBLEManager = App.getInstance()?.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        mBLEAdapter = mBLEManager?.adapter
        super.initBLE()
    }

    private var mBLEManager: BluetoothManager? = null
    private var mBLEAdapter: BluetoothAdapter? = null
    private var mBLEGatt: BluetoothGatt? = null
    private var mBLEGCWrite: BluetoothGattCharacteristic? = null
    private var mBLEGCNotify: BluetoothGattCharacteristic? = null
    /**
     * Hex passkeys split from the server's dash-separated list; unlock() consumes them by index
     * through count.
     */
    private var mPasskeys: List<String> = emptyList()
    /**
     * When true, the next unlock sends two passkeys instead of one.
     */
    private var firstPass = true
    /**
     * True while a characteristic write is still waiting for its callback. Together with
     * mWriteQueue it is guarded by the AxaLock monitor.
     */
    private var mWaitingWriteChar = false
    private val mWriteQueue = LinkedList<ByteArray>()
    /**
     * Counts successful writes on the current link, whatever they carry. Reaching 6 marks the lock
     * ready.
     */
    private var eKeySentCount = 0
    /**
     * Set by a 0x08 0x00 notification so that the next 0x00 0x00 report is not taken as an unlock.
     */
    private var buttonPressed = false
    /**
     * Index of the next passkey in mPasskeys.
     */
    private var count = 0
    /**
     * Records an unlock that was asked for before the link was ready, so it can be replayed after
     * the first state read.
     */
    private var needToUnLockAfterConnect = false
    /**
     * Discovery of the lock starts the network chain: lock details, then a key, then a connection.
     */
    override fun onLockFound(device: BluetoothDevice, rssi: Int, scanRecord: ByteArray) {
        this.scanRecord = scanRecord
        getLockDetails()
    }

    override fun onScanRecordUpdated(device: BluetoothDevice, rssi: Int, scanRecord: ByteArray) {}

    /**
     * A direct GATT connection is made only when the scanned device, a key and passkeys are all
     * present. Otherwise the code falls back to findLock(), which returns here through
     * onLockFound().
     */
    override fun connect() {
        if (isLockConnected) return
        callbacks.onLockStateChanged(LockCallbacks.LockState.CONNECTING)
        if (bleDevice != null) {
            if (ekey.isNotEmpty()) {
                if (mPasskeys.isNotEmpty()) {
                    device = mBLEAdapter?.getRemoteDevice(macAddress?.toUpperCase())
                    // autoConnect is false, so this is a direct, one-off connection attempt. The
                    // client of a failed or dropped link is closed first.
                    mBLEGatt?.close()
                    mBLEGatt = device?.connectGatt(App.getInstance(), false, mGattCallback)
                    return
                }
            }
        }
        findLock()
    }

    /**
     * Tears down the GATT client and the discovery state, and clears the device and scan record so
     * the next connect() starts over.
     */
    override fun disconnect() {
        deinit()
        if (mBLEGatt != null) mBLEGatt?.disconnect()
        if (mBLEGatt != null) mBLEGatt?.close()
        if (mBLEAdapter != null) mBLEAdapter?.cancelDiscovery()
        device = null
        mBLEGatt = null
        scanRecord = null
        if (statusCheck != null) statusCheck?.cancel()
        if (statusCheck != null) statusCheck?.purge()
        statusCheck = null
    }

    /**
     * Maps lockState to the callback enum; for example, 1 gives LOCKED and 5 gives UNKNOWN.
     */
    override fun getLockState(): LockCallbacks.LockState {
        return when (lockState) {
            0 -> LockCallbacks.LockState.UNLOCKED
            1 -> LockCallbacks.LockState.LOCKED
            else -> LockCallbacks.LockState.UNKNOWN
        }
    }

    /**
     * A link counts as usable only after the key writes have finished, not just when the link
     * comes up.
     */
    override fun isConnected(): Boolean = isLockConnected && isLockReady

    override fun lock() {
    }

    override fun unlock() {
        Log.i(TAG, "statusCheck: thread=" + Thread.currentThread().name)
        if (isConnected() && isLockReady) {
            needToUnLockAfterConnect = false
            // Exactly 32 passkeys are required, and each unlock consumes the next one by index.
            // The first unlock sends passkeys 0 and 1 (count 0→2), and each later call sends one.
            // At count 30 the last two (30 and 31) are sent and a new ekey is requested, which
            // resets count to 0 on success; until it arrives, a call only asks again. firstPass is
            // never set back to true here, so after a refresh only one passkey is sent per call.
            if (mPasskeys.isNotEmpty() && mPasskeys.size == 32) {
                if (count < 30) {
                    queueData(hexStringToByteArray(mPasskeys[count++]))
                    if (firstPass) {
                        queueData(hexStringToByteArray(mPasskeys[count++]))
                        firstPass = false
                    }
                } else {
                    // With 32 passkeys this branch runs at count 30 and leaves count at 32. Later
                    // calls skip it and only request a new key.
                    if (mPasskeys.isNotEmpty() && count == 30) {
                        queueData(hexStringToByteArray(mPasskeys[count++]))
                        queueData(hexStringToByteArray(mPasskeys[count++]))
                    }
                    getEkey(lock_id!!)
                }
            } else {
                Log.e(TAG, "Oops something went wrong while connecting with the lock")
            }
        } else {
            // The unlock waits in needToUnLockAfterConnect until onCharacteristicRead() replays it
            // on the new link.
            needToUnLockAfterConnect = true
            connect()
        }
    }

    override fun isLockType(type: LockType): Boolean = type === LockType.AXA

    /**
     * This is a generalised method used for interpreting data from different characteristics
     * of the axa ble lock.
     *
     * @param characteristic the GATT characteristic to read data from
     */
    private fun processData(characteristic: BluetoothGattCharacteristic?) {
        // Decodes the first two bytes. [00,00] is unlocked, [01,..] is locked, and [08,00] marks a
        // button press. For example, [08,00] followed by [00,00] reports no unlock; the second
        // message only clears buttonPressed.
        if (characteristic == null) return
        val value = characteristic.value ?: return
        Log.d(TAG, "Received data" + byteArrayToHex(value))
        if (value[0].toInt() == 0 && value[1].toInt() == 0) {
            if (!buttonPressed){
                callbacks.onLockStateChanged(LockCallbacks.LockState.UNLOCKED)
                isLockOpen = true
                lockState = 0
            }
            buttonPressed = false
        } else if (value[0].toInt() == 0x01) {
            callbacks.onLockStateChanged(LockCallbacks.LockState.LOCKED)
            lockState = 1
            buttonPressed = false
            isLockOpen = false
        }else if (value[0].toInt() == 0x08 && value[1].toInt() == 0) {
            buttonPressed = true
        }
    }

    /**
     * read value from characteristic
     */
    private fun readLockState() {
        // Reads the notify characteristic so the current state comes back through
        // onCharacteristicRead() into processData().
        if (mBLEAdapter == null) {
            Log.w(TAG, "readState: BluetoothAdapter not initialized")
            return
        }
        if (mBLEGatt == null) {
            Log.w(TAG, "readState: mBLEGatt not initialized")
            return
        }
        if (mBLEGCNotify == null) {
            Log.w(TAG, "readState: mBLEGCNotify not initialized")
            return
        }
        Log.d(TAG, "Reading current state of axa")
        mBLEGatt?.readCharacteristic(mBLEGCNotify)
    }

    /**
     * write to device using BluetoothGatt
     */
    private fun writeToDevice(data: ByteArray): ByteArray? {
        if (mBLEAdapter == null) {
            Log.w(TAG, "writeToDevice: BluetoothAdapter not initialized")
            return null
        }
        if (mBLEGatt == null) {
            Log.w(TAG, "writeToDevice: mBLEGatt not initialized")
            return null
        }
        Log.i(TAG, "writeToDevice: command=" + toHexString(data))
        // The value is placed on the characteristic before writeCharacteristic() sends it. If the
        // write characteristic was never found, the link is dropped instead.
        mBLEGCWrite?.value = data
        if (mBLEGCWrite != null) mBLEGatt?.writeCharacteristic(mBLEGCWrite) else disconnect()
        return data
    }

    ///////////////////////////////////////////////////////////////////////////
    // String util
    ///////////////////////////////////////////////////////////////////////////
    private fun toHexString(data: ByteArray): String {
        val buffer = StringBuffer()
        buffer.append("[")
        for (i in data.indices) {
            buffer.append(String.format("%02X,", data[i]))
        }
        buffer.deleteCharAt(buffer.length - 1)
        buffer.append("]")
        return buffer.toString()
    }

    /**
     * Adds data to the queue and starts a write only if none is outstanding. Later items leave the
     * queue from onCharacteristicWrite(), so each write waits for the last one to finish.
     */
    @Synchronized
    private fun queueData(data: ByteArray) {
        mWriteQueue.add(data)
        Log.d(TAG, "queuing: " + data.size + " bytes: " + String.format("%02x", data[0]) + "," + String.format("%02x", data[1]) + "," + String.format("%02x", data[2]) + "," + String.format("%02x", data[3]) + "...")
        if (!mWaitingWriteChar) {
            dequeCommand()
        }
    }

    @Synchronized
    private fun dequeCommand() {
        if (mWriteQueue.size > 0) {
            val item = mWriteQueue.removeAt(0)
            if (item != null) {
                mWaitingWriteChar = true
                writeToDevice(item)
            } else {
                Log.d(TAG, "error item was null, not writing characteristic")
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Ekey stuff
    ///////////////////////////////////////////////////////////////////////////
    private fun sendEkey() {
        // Each dash-separated segment of the key becomes one queued write.
        for (key in ekey.split("-")) {
            queueData(hexStringToByteArray(key))
        }
    }

    /**
     * Reads pairs of hex digits. For example, "0A1B" gives {0x0A, 0x1B}, and with an odd length
     * the last digit is dropped, so "ABC" gives {0xAB}.
     */
    private fun hexStringToByteArray(s: String): ByteArray {
        val len = s.length
        val data = ByteArray(len / 2)
        var i = 0
        while (i < data.size) {
            data[i] = s.substring(i * 2, i * 2 + 2).toInt(16).toByte()
            i++
        }
        return data
    }

    ///////////////////////////////////////////////////////////////////////////
    // Retrofit Network stuff
    ///////////////////////////////////////////////////////////////////////////
    private fun getLockDetails() {
        if (bleDevice == null) {
            Log.e(TAG, "No device initialized to get lock details")
            return
        }
        val networkInterface = RetrofitInstance.getRetrofitInstance().create(RetrofitInstance.AxaNetworkInterface::class.java)
        // The lookup key is the lower-cased device name with "axa:" removed; for example,
        // "AXA:AB12" becomes "ab12".
        val call = networkInterface.getLockDetails(bleDevice!!.bluetoothDevice.name.toLowerCase().replace("axa:", ""))
        call.enqueue(object : Callback<LockDetailsResponse?> {
            override fun onResponse(call: Call<LockDetailsResponse?>, response: Response<LockDetailsResponse?>) {
                if (!response.isSuccessful || response.body()!!.result!!.size <= 0) {
                    Log.e(TAG, "Lock not yet claimed to obtain access")
                } else {
                    // Only the first result is used. Its id both fetches the key and is stored for
                    // later refreshes from unlock().
                    if (response.body()!!.result!![0]!!.id != null) {
                        getEkey(response.body()!!.result!![0]!!.id!!)
                        lock_id = response.body()!!.result!![0]!!.id
                    }
                }
            }

            override fun onFailure(call: Call<LockDetailsResponse?>, t: Throwable) {
                Log.e(TAG, "Error obtaining lock details from server")
            }
        })
    }

    /**
     * The request is asynchronous, and the response decides the next step. When not connected, it
     * calls connect(); on a live link, it queues the new key segments at once.
     */
    private fun getEkey(id: String) {
        val networkInterface = RetrofitInstance.getRetrofitInstance().create(RetrofitInstance.AxaNetworkInterface::class.java)
        val ekeyRequest = EkeyRequest()
        val call = networkInterface.getEkey(id, ekeyRequest)
        call.enqueue(object : Callback<EkeyResponse?> {
            override fun onResponse(call: Call<EkeyResponse?>, response: Response<EkeyResponse?>) {
                if (response.isSuccessful) {
                    // A missing ekey becomes "" and missing passkeys an empty list, which makes
                    // connect() fall back to findLock().
                    ekey = response.body()?.result?.ekey ?: ""
                    mPasskeys = response.body()?.result?.passkey?.split("-") ?: emptyList()
                    // Restarts passkey use at index 0 for the new list.
                    count = 0
                    if (!isConnected()) {
                        connect()
                    } else {
                        sendEkey()
                    }
                } else {
                    Log.e(TAG, "Error getting ekey")
                }
            }

            override fun onFailure(call: Call<EkeyResponse?>, t: Throwable) {
                Log.e(TAG, "Error obtaining ekey from server")
            }
        })
    }

    ///////////////////////////////////////////////////////////////////////////
    // Bluetooth callback stuff
    ///////////////////////////////////////////////////////////////////////////
    private val mGattCallback: BluetoothGattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    // Service discovery continues the handshake in onServicesDiscovered(); the
                    // link is not ready until the key writes finish.
                    gatt?.discoverServices()
                    isLockConnected = true
                    isLockReady = false
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    callbacks.onLockDisconnected()
                    // isLockConnected is still false here only if this link never reached the
                    // connected state, so a failed attempt is retried. A link that was up and then
                    // dropped is not reopened here.
                    if (!this@AxaLock.isLockConnected) connect()
                    isLockConnected = false
                    isLockReady = false
                    hasMapKey = false
                    // The next link starts its ekey handshake afresh
                    eKeySentCount = 0
                    // Clears pending writes under the same monitor as queueData() and
                    // dequeCommand(), so the next link does not start with stale data or a stuck
                    // pending flag.
                    synchronized(this@AxaLock) {
                        mWaitingWriteChar = false
                        mWriteQueue.clear()
                    }
                }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            for (gattService in gatt?.services ?: return) {
                val uuid = gattService.uuid
                Log.i(TAG, "onServicesDiscovered: service=$uuid")
                // Finds the lock's service, then subscribes to notifications: locally through
                // setCharacteristicNotification(), and on the lock by writing the descriptor.
                if (uuid == UUIDS.SERVICE_UUID) {
                    val service = gatt.getService(UUIDS.SERVICE_UUID)
                    mBLEGCWrite = service.getCharacteristic(UUIDS.WRITE_UUID)
                    mBLEGCNotify = service.getCharacteristic(UUIDS.NOTIFY_UUID)
                    gatt.setCharacteristicNotification(mBLEGCNotify, true)
                    val descriptor = mBLEGCNotify?.getDescriptor(UUIDS.DESCRIPTOR_UUID)
                    descriptor?.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    gatt.writeDescriptor(descriptor)
                }
            }
        }

        // Once notifications are on, the key segments are sent.
        override fun onDescriptorWrite(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int) {
            sendEkey()
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?) {
            processData(characteristic)
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "Received broadcast ON_WRITE_CHAR")
                // Only successful writes are counted, and only they advance the queue.
                eKeySentCount++
                synchronized(this@AxaLock) {
                    mWaitingWriteChar = false
                    dequeCommand()
                }
                // The check is an equality test, so readiness and the state read happen once per
                // link; eKeySentCount is reset on disconnect.
                if (eKeySentCount == 6) {
                    callbacks.onLockConnected()
                    isLockReady = true
                    readLockState()
                }
            }
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
            Log.d(TAG, "Received read characteristics")
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // A pending unlock is replayed only after the first state read, so the lock's
                // state is known before the passkeys are sent.
                if (UUIDS.NOTIFY_UUID == characteristic!!.uuid) {
                    processData(characteristic)
                    if (this@AxaLock.needToUnLockAfterConnect) {
                        unlock()
                        needToUnLockAfterConnect = false
                    }
                }
            }
        }
    }
}
