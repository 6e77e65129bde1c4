/*
 * Drives one Republic bike lock over Bluetooth LE, using scan data and a backend request to unlock
 * it or to push a new code to it. Scan callbacks keep the pre-lock code current. Each connection
 * or reconnect then follows the mode saved in LOCK_CONNECT_REASON. Unlock, pin-state and
 * code-update calls may have to connect first, so that mode field is what resumes the right step
 * once connectDevice succeeds. An unlock reads the button characteristic, asks the server for an
 * unlock code, writes it to the AES characteristic, and disconnects three seconds later. Results
 * reach the app only through the LockCallbacks passed in.
 */
package admin.sharedbikes.bloom.lock.republic

import admin.sharedbikes.bloom.App
import admin.sharedbikes.bloom.api.API
import admin.sharedbikes.bloom.api.rental.republic.RequestUnlockCode
import admin.sharedbikes.bloom.api.rental.republic.UnlockCodeResult
import admin.sharedbikes.bloom.core.enum_.BloomAnimations
import admin.sharedbikes.bloom.core.utils.StringUtils
import admin.sharedbikes.bloom.lock.BloomLock
import admin.sharedbikes.bloom.lock.LockType
import admin.sharedbikes.bloom.utils.logger.Log

import android.bluetooth.BluetoothDevice
import android.os.Handler
import android.util.Base64

import com.polidea.rxandroidble.RxBleConnection

import java.nio.ByteBuffer
import java.util.Arrays
import java.util.UUID

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import rx.Subscription
import rx.subjects.PublishSubject

class RepublicLock @Throws(BloomLock.RepublicException::class) constructor(macAddress: String, callbacks: BloomLock.LockCallbacks) : BloomLock(macAddress, callbacks) {

    override fun getUnlockingAnimation(): BloomAnimations {
        return BloomAnimations.DEFAULT
    }

    override fun getLockingAnimation(): BloomAnimations {
        return BloomAnimations.REPUBLIC_LOCKED
    }

    override fun getUnlockedAnimation(): BloomAnimations {
        // isLockUnlockedFromDock is set in unlockRequest, so before any unlock request this always
        // picks the cable variant.
        return if (isLockUnlockedFromDock) BloomAnimations.REPUBLIC_UNLOCKED else BloomAnimations.REPUBLIC_CABLE_UNLOCKED
    }

    override fun getLockedAnimation(): BloomAnimations {
        return if (isLockUnlockedFromDock) BloomAnimations.REPUBLIC_LOCKED else BloomAnimations.REPUBLIC_CABLE_LOCKED
    }

    override fun isLockType(type: LockType): Boolean {
        return type === LockType.REPUBLIC
    }

    /**
     * Refreshing on every scan means the next unlockRequest sends the most recently advertised
     * pre-lock code.
     */
    override fun onScanRecordUpdated(device: BluetoothDevice, rssi: Int, scanRecord: ByteArray) {
        preLockCode = getPreLockCode(scanRecord)
    }

    var preLockCode: String? = null
        private set
    // 00002b01-0000-1000-8000-00805f9b34fb
    private val buttonCharacteristic = UUID(0x00002B0100001000L, -0x7FFFFF7FA064CB05L)
    // 00002b02-0000-1000-8000-00805f9b34fb
    private val aesWriteCharacteristic = UUID(0x00002B0200001000L, -0x7FFFFF7FA064CB05L)
    /**
     * Assigned only in connectDevice's success handler. checkBTNState, fireSolenoid and
     * updateUnlockCode read it and assume a connection was established first.
     */
    private lateinit var connection: RxBleConnection
    private lateinit var readSubscription: Subscription
    private var subscription: Subscription? = null
    private var unlockSubscription: Subscription? = null
    internal var unlockCall: Call<UnlockCodeResult>? = null

    /**
     * These values select what connectDevice and checkBTNState do next. Only getLockState, unlock,
     * updateUnlockCode and lock set LOCK_CONNECT_REASON, and nothing resets it after a flow
     * finishes.
     */
    private val LOCK_CONNECT_REASON_UNLOCK = 1
    private val LOCK_CONNECT_REASON_NONE = -1
    private val LOCK_CONNECT_REASON_UPDTAE_CODE = 2
    private val LOCK_CONNECT_REASON_PIN = 3
    private var LOCK_CONNECT_REASON = LOCK_CONNECT_REASON_NONE
    /**
     * Starts true and is refreshed by each button read. Both writes to the AES characteristic set
     * it to false on success.
     */
    private var isRepublicLockPinInserted = true
    private var isLockUnlockedFromDock = false


    // Bytes 11..26 of the scan record, sent to the server as the pre-lock code
    private fun getPreLockCode(scanRecord: ByteArray): String {
        return Base64.encodeToString(Arrays.copyOfRange(scanRecord, 11, 27), Base64.DEFAULT)
    }

    private fun getBikeNumber(scanRecord: ByteArray): Short {
        // ByteBuffer reads big-endian by default, so bytes 0x01 0x02 give 258.
        val lower = Arrays.copyOfRange(scanRecord, 9, 11)
        val lBuffer = ByteBuffer.wrap(lower)
        return lBuffer.short
    }

    private fun getPowerLevel(scanRecord: ByteArray): Int {
        val power = Arrays.copyOfRange(scanRecord, 27, 29)
        val pBuffer = ByteBuffer.wrap(power)
        // The raw value has 3200 subtracted and is capped at 100, so 3250 gives 50 and 3400 gives
        // 100. Values under 3200 come out negative.
        val powerLevel = pBuffer.short - 3200
        return if (powerLevel > 100) 100 else powerLevel
    }

    override fun onLockFound(device: BluetoothDevice, rssi: Int, scanRecord: ByteArray) {
        preLockCode = getPreLockCode(scanRecord)
        connectDevice()
    }

    private fun connectDevice() {
        // The connection mode picks the follow-up: unlock and PIN first read the button state, a
        // code update writes straight away, and anything else just reports onLockConnected.
        this.subscription = getBleDevice()
                ?.establishConnection(false)
                ?.subscribe({
                    this@RepublicLock.connection = it
                    if (LOCK_CONNECT_REASON == LOCK_CONNECT_REASON_UNLOCK) {
                        checkBTNState()
                    } else  if (LOCK_CONNECT_REASON == LOCK_CONNECT_REASON_UPDTAE_CODE){
                        updateUnlockCode()
                    } else if (LOCK_CONNECT_REASON == LOCK_CONNECT_REASON_PIN) {
                        checkBTNState()
                    } else {
                        callbacks.onLockConnected()
                    }
                }) { callbacks.onLockConnectionError(BloomLock.Exceptions.CONNECTION_ERROR) }
    }

    override fun connect() {
        findLock()
    }

    override fun disconnect() {
        deinit()
        // Only a live subscription is cancelled. The subject still emits a null item to any
        // subscriber waiting on disconnect.
        if (subscription?.isUnsubscribed == false) {
            subscription!!.unsubscribe()
        }
        disconnectTriggerSubject.onNext(null)
    }

    override fun getLockState(): BloomLock.LockCallbacks.LockState {
        // The real state arrives later through onLockStateChanged from checkBTNState. The UNKNOWN
        // return value is a placeholder result, not a reading.
        LOCK_CONNECT_REASON = LOCK_CONNECT_REASON_PIN
        if (isConnected()) {
            checkBTNState()
        } else {
            connectDevice()
        }
        return BloomLock.LockCallbacks.LockState.UNKNOWN
    }


    override fun lock() {
        LOCK_CONNECT_REASON = LOCK_CONNECT_REASON_NONE
        // Nothing is written to the lock here. The mode is cleared and LOCKED is reported straight
        // away.
        callbacks.onLockStateChanged(BloomLock.LockCallbacks.LockState.LOCKED)
    }

    override fun isConnected(): Boolean {
        return getBleDevice() != null && getBleDevice()?.connectionState === RxBleConnection.RxBleConnectionState.CONNECTED
    }

    override fun unlock() {
        // Unlock chain: connectDevice (if needed) → checkBTNState → unlockRequest → fireSolenoid
        // after the server replies.
        LOCK_CONNECT_REASON = LOCK_CONNECT_REASON_UNLOCK
        if (!isConnected()) {
            connectDevice()
        } else {
            checkBTNState()
        }
    }

    private fun checkBTNState() {
        if (getBleDevice() == null) return
        // The read is one-shot, and both handlers unsubscribe it themselves. Its first byte
        // decides which server option is asked for, or which state is reported.
        readSubscription = connection.readCharacteristic(buttonCharacteristic)
                .subscribe({
                    Log.v("connection1 Success")
                    if (!readSubscription.isUnsubscribed) {
                        readSubscription.unsubscribe()
                    }
                    Log.v(StringUtils.bytesToHex(it))
                    // Values 1..3 mean the pin is in the dock
                    isRepublicLockPinInserted = it[0] == 1.toByte() || it[0] == 2.toByte() || it[0] == 3.toByte()
                    if (LOCK_CONNECT_REASON == LOCK_CONNECT_REASON_UNLOCK) {
                        unlockRequest()
                    } else if (LOCK_CONNECT_REASON == LOCK_CONNECT_REASON_UPDTAE_CODE) {
                        updateUnlockCode()
                    } else{
                        // Reached for the PIN mode and for any other mode that is neither UNLOCK
                        // nor UPDTAE_CODE.
                        callbacks.onLockStateChanged( if (isRepublicLockPinInserted) BloomLock.LockCallbacks.LockState.LOCKED else BloomLock.LockCallbacks.LockState.UNLOCKED)
                    }
                }
                        ) {
                    Log.v("connection1 failed : ")
                    it.printStackTrace()
                    if (!readSubscription.isUnsubscribed) {
                        readSubscription.unsubscribe()
                    }
                    callbacks.onLockConnectionError(BloomLock.Exceptions.CONNECTION_ERROR)
                }
    }


    /**
     * Handler() binds to the looper of the thread that constructs the lock, so the delayed
     * solenoid write and the delayed disconnect run on that thread.
     */
    internal var handler = Handler()
    private val disconnectTriggerSubject = PublishSubject.create<Void>()

    private fun fireSolenoid( unlockCode: String?, isUnlocking : Boolean = true) {
        if (getBleDevice() == null) return
        // The server code is a hex string decoded to raw bytes for the write. On success, UNLOCKED
        // (or NUMBER_UPDATED when isUnlocking is false) is reported, and 3000 ms later the
        // subscription is dropped and the lock disconnected.
        unlockSubscription = connection.writeCharacteristic(aesWriteCharacteristic, StringUtils.hexToBytes(unlockCode!!))
                .subscribe({
                    isRepublicLockPinInserted = false
                    callbacks.onLockStateChanged(if (isUnlocking) BloomLock.LockCallbacks.LockState.UNLOCKED else BloomLock.LockCallbacks.LockState.NUMBER_UPDATED)
                    Log.v("Unlock response" + it)
                    handler.postDelayed({
                        if (!unlockSubscription!!.isUnsubscribed) {
                            unlockSubscription!!.unsubscribe()
                        }
                        disconnect()
                    }, 3000)
                }) {
                    callbacks.onLockConnectionError(BloomLock.Exceptions.CONNECTION_ERROR)
                    it.printStackTrace()
                    if (!unlockSubscription!!.isUnsubscribed) {
                        unlockSubscription!!.unsubscribe()
                    }
                    Log.v("Unlock error : " + it.localizedMessage)
                }
    }
    /**
     * Holds the code across a reconnect, because connectDevice calls updateUnlockCode() with no
     * argument and so falls back to this field.
     */
    var unlockCode :String = ""

    fun updateUnlockCode(unlockCode : String = this.unlockCode) {
        // When not connected, the code and mode are saved and the scan is started again. The write
        // happens on a later call once the connection exists.
        if (!isConnected()){
            this.unlockCode = unlockCode
            LOCK_CONNECT_REASON = LOCK_CONNECT_REASON_UPDTAE_CODE
            connect()
            return
        }
        if (getBleDevice() == null) return
        // Same write-then-disconnect sequence as fireSolenoid, but it always reports
        // NUMBER_UPDATED.
        unlockSubscription = connection.writeCharacteristic(aesWriteCharacteristic, StringUtils.hexToBytes(unlockCode))
                .subscribe({
                    isRepublicLockPinInserted = false
                    callbacks.onLockStateChanged(BloomLock.LockCallbacks.LockState.NUMBER_UPDATED)
                    Log.v("Unlock response" + it)
                    handler.postDelayed({
                        if (!unlockSubscription!!.isUnsubscribed) {
                            unlockSubscription!!.unsubscribe()
                        }
                        disconnect()
                    }, 3000)
                }) {
                    callbacks.onLockConnectionError(BloomLock.Exceptions.CONNECTION_ERROR)
                    it.printStackTrace()
                    if (!unlockSubscription!!.isUnsubscribed) {
                        unlockSubscription!!.unsubscribe()
                    }
                    Log.v("Unlock error : " + it.localizedMessage)
                }
                }

    private fun unlockRequest() {
        // This skips the request while an earlier call is still under way (its answer or failure
        // clears it), so repeated unlocks do not send duplicate requests.
        if (this.unlockCall != null) {
            if (unlockCall!!.isExecuted) return
        }
        val rental = App.retrofit!!.create(API.Rental::class.java)
        val code = RequestUnlockCode()
        // lockId comes from BloomLock, and preLockCode is the Base64 of the latest scan record.
        code.bikeId = lockId
        code.preLockCode = preLockCode
        // With the pin in the dock the server is asked for "unlock"; otherwise it is asked for
        // "cable".
        code.option = if (isRepublicLockPinInserted) "unlock" else "cable"

        unlockCall = rental.getUnlockCode(code)
        // Saved here so the unlocked and locked animations match the option requested.
        isLockUnlockedFromDock = isRepublicLockPinInserted
        unlockCall!!.enqueue(object : Callback<UnlockCodeResult> {
            override fun onResponse(call: Call<UnlockCodeResult>, response: Response<UnlockCodeResult>) {
                // Cleared first, so the guard above lets the next unlockRequest through whatever
                // the result.
                unlockCall = null
                if (response.isSuccessful && response.body() != null) {
                    // A successful response with a missing or empty code is treated as a
                    // connection error, and nothing is written.
                    if (response.body()!!.data!!.unlockCode == null || response.body()!!.data!!.unlockCode!!.isEmpty()) {
                        callbacks.onLockConnectionError(BloomLock.Exceptions.CONNECTION_ERROR)
                        return
                    }
                    // The write is delayed by 2000 ms, while UNLOCKING is reported right away, so
                    // listeners see UNLOCKING before UNLOCKED.
                    handler.postDelayed(Runnable {
                        fireSolenoid(response.body()!!.data!!.unlockCode)
                    }, 2000)
                    callbacks.onLockStateChanged(BloomLock.LockCallbacks.LockState.UNLOCKING)
                } else {
                    callbacks.onLockConnectionError(BloomLock.Exceptions.CONNECTION_ERROR)
                }
            }

            override fun onFailure(call: Call<UnlockCodeResult>, t: Throwable) {
                // A network failure also clears the call and reports a generic connection error.
                unlockCall = null
                callbacks.onLockConnectionError(BloomLock.Exceptions.CONNECTION_ERROR)
            }

        })
    }
}
