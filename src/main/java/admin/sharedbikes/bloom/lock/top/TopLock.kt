/*
 * Drives a Bluetooth lock through the shared ClientManager client and reports every outcome
 * through the LockCallbacks passed in, not through return values. connect() registers the status
 * and close listeners, then connects; success sets mConnected and fires onLockConnected. unlock()
 * and getLockState() send the MAC address and key, and their results arrive later as LOCKED or
 * UNLOCKED state changes. mConnected is shared by the connect response, the status listener,
 * disconnect() and isConnected(). destroy() undoes the registrations made by connect(). Each
 * client call is skipped without error when ClientManager.client is null.
 */
package admin.sharedbikes.bloom.lock.top

import admin.sharedbikes.bloom.core.enum_.BloomAnimations
import admin.sharedbikes.bloom.lock.BloomLock
import admin.sharedbikes.bloom.lock.BloomLock.LockCallbacks.LockState
import admin.sharedbikes.bloom.lock.LockType
import admin.sharedbikes.bloom.utils.logger.Log

import android.bluetooth.BluetoothDevice

import com.galtavia.blelocker.library.Code
import com.galtavia.blelocker.library.connect.listener.BleConnectStatusListener
import com.galtavia.blelocker.library.connect.options.BleConnectOptions
import com.galtavia.blelocker.library.model.BleGattProfile
import com.galtavia.blelocker.library.protocol.ICloseListener
import com.galtavia.blelocker.library.protocol.IConnectResponse
import com.galtavia.blelocker.library.protocol.IEmptyResponse
import com.galtavia.blelocker.library.protocol.IQueryOpenStateResponse
import com.galtavia.blelocker.library.utils.BluetoothLog

import java.util.Locale

class TopLock @Throws(BloomLock.RepublicException::class) constructor(macAddress: String, callbacks: BloomLock.LockCallbacks) : BloomLock(macAddress, callbacks) {
    val TAG: String = "TopLock"


    override fun connect() {

        // The listeners are registered before connect is called, so status changes and close
        // events during the attempt are delivered.
        ClientManager.client?.registerConnectStatusListener(macAddress, mConnectStatusListener)

        ClientManager.client?.notifyClose(macAddress, mCloseListener)

        val options: BleConnectOptions = BleConnectOptions.Builder()
                .setConnectRetry(3)
                .setConnectTimeout(20000)
                .setServiceDiscoverRetry(1)
                .setServiceDiscoverTimeout(10000)
                .setEnableNotifyRetry(1)
                .setEnableNotifyTimeout(10000)
                .build()

        ClientManager.client?.connect(macAddress, options, object : IConnectResponse {
            override fun onResponseSuccess(profile: BleGattProfile) {
                BluetoothLog.v(String.format("profile:\n%s", profile))
                // mConnected is set only after this callback returns, so code inside
                // onLockConnected still sees isConnected() as false.
                callbacks.onLockConnected()
                mConnected = true
            }

            override fun onResponseFail(code: Int) {
                Log.e(TAG, Code.toString(code))
                // The library failure code is only logged; callbacks always get the generic
                // CONNECTION_ERROR.
                callbacks.onLockConnectionError(Exceptions.CONNECTION_ERROR)
            }
        })
    }

    override fun disconnect() {
        // Because of the mConnected guard, a call made while a connect is still pending does
        // nothing.
        if (mConnected) {

            ClientManager.client?.disconnect(macAddress)
        }
    }

    override fun onLockFound(device: BluetoothDevice, rssi: Int, scanRecord: ByteArray) {

    }

    override fun onScanRecordUpdated(device: BluetoothDevice, rssi: Int, scanRecord: ByteArray) {

    }

    private var key: String = "LOCK_KEY_PLACEHOLDER"

    override fun unlock() {
        // UNLOCKING is reported before the request is sent; on failure the follow-up query, not
        // this method, reports the final state.
        callbacks.onLockStateChanged(LockState.UNLOCKING)

        ClientManager.client?.openLock(macAddress, key, true, object : IEmptyResponse {
            override fun onResponseSuccess() {
                callbacks.onLockStateChanged(LockState.UNLOCKED)
            }

            override fun onResponseFail(code: Int) {
                // Re-query the lock so the callbacks receive its actual state
                getLockState()
                Log.e(TAG, Code.toString(code))
            }
        })
    }

    override fun lock() {

    }

    override fun isLockType(type: LockType): Boolean {
        return type === LockType.TOP
    }

    /**
     * Always returns UNKNOWN at once; the real state arrives later through onLockStateChanged, and
     * a failed query through onLockConnectionError.
     */
    override fun getLockState(): LockState {


        ClientManager.client?.queryOpenState(macAddress, key, object : IQueryOpenStateResponse {
            override fun onResponseSuccess(openAble: String?, id: String?, isOpen: Boolean) {
                // Only isOpen decides the state: true maps to UNLOCKED and false to LOCKED, while
                // openAble and id are ignored.
                if (isOpen) {
                    callbacks.onLockStateChanged(LockState.UNLOCKED)
                } else {
                    callbacks.onLockStateChanged(LockState.LOCKED)
                }
            }

            override fun onResponseFail(code: Int) {
                callbacks.onLockConnectionError(Exceptions.CONNECTION_ERROR)
            }
        })
        return LockState.UNKNOWN
    }

    override fun isConnected(): Boolean {
        return mConnected
    }

    /**
     * The locking and locked states share TOP_LOCK, and unlocking uses the generic LOADING
     * animation.
     */
    override fun getUnlockingAnimation(): BloomAnimations {
        return BloomAnimations.LOADING
    }

    override fun getLockingAnimation(): BloomAnimations {
        return BloomAnimations.TOP_LOCK
    }

    override fun getUnlockedAnimation(): BloomAnimations {
        return BloomAnimations.TOP_UNLOCK
    }

    override fun getLockedAnimation(): BloomAnimations {
        return BloomAnimations.TOP_LOCK
    }

    /**
     * Stops scanning and drops any connection or pending connect before unregistering the close and
     * status listeners.
     */
    fun destroy() {
        ClientManager.client?.stopSearch()

        ClientManager.client?.disconnect(macAddress)

        ClientManager.client?.unnotifyClose(macAddress, mCloseListener)

        ClientManager.client?.unregisterConnectStatusListener(macAddress, mConnectStatusListener)
    }

    var mConnected = false
    /**
     * Runs on every status change: any status other than connected clears mConnected and fires
     * onLockDisconnected each time.
     */
    var mConnectStatusListener: BleConnectStatusListener = object : BleConnectStatusListener() {
        override fun onConnectStatusChanged(mac: String?, status: Int) {
            BluetoothLog.v(String.format(Locale.getDefault(), "DeviceDetailActivity onConnectStatusChanged %d in %s",
                    status, Thread.currentThread().name))
            // 16 is the library's "connected" status
            mConnected = status == 16
            if (!mConnected) {
                callbacks.onLockDisconnected()
            }
        }
    }

    /**
     * A close notification is treated as the lock having closed, so it reports LOCKED without
     * querying the lock.
     */
    var mCloseListener: ICloseListener = ICloseListener {
        BluetoothLog.v(String.format(Locale.getDefault(), "DeviceDetailActivity c"))
        callbacks.onLockStateChanged(LockState.LOCKED)
    }
}
