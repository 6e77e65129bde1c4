/*
 * Drives a Linka Bluetooth lock through the Linka SDK and adapts it to the BloomLock connect,
 * lock, unlock and state contract. When no controller exists, connect fetches an access token and
 * then calls findLock. When onLockFound delivers a device, it is wrapped and handed to the
 * merchant API for pairing. successCallback then supplies a LockController, which is wired to the
 * connection and communication managers, initialized and connected. Lock and unlock act on a
 * connected lock or start a reconnect whose 30-second timeout reports CONNECTION_TIMEOUT unless
 * onConnect or onSettled cleared needToShowError first. Lock status packets are mapped to
 * LockCallbacks states.
 */
package admin.sharedbikes.bloom.lock.linka

import admin.sharedbikes.bloom.core.enum_.BloomAnimations
import admin.sharedbikes.bloom.lock.BloomLock
import admin.sharedbikes.bloom.lock.LockType
import admin.sharedbikes.bloom.utils.logger.Log

import android.bluetooth.BluetoothDevice
import android.os.Handler

import com.pritazo.linkaapikit.module.Lock.BLE.BluetoothLEDevice
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockStatusPacket
import com.pritazo.linkaapikit.module.api.LinkaMerchantAPIServiceImpl
import com.pritazo.linkaapikit.module.api.LinkaMerchantAPIServiceResponse
import com.pritazo.linkaapikit.module.api.ResponseCallback
import com.pritazo.linkaapikit.module.helpers.BLEHelpers
import com.pritazo.linkaapikit.module.model.Linka
import com.pritazo.linkaapikit.module.widget.LockController

import java.util.Locale

import retrofit2.Response

class LinkaLock constructor(macAddress: String, callbacks: LockCallbacks) :
        BloomLock(macAddress, callbacks) {

    /**
     * Null until pairing succeeds and again after disconnect; connect, lock, unlock and
     * getLockState all branch on this.
     */
    private var linkaLockController: LockController? = null
    private var bluetoothDevice: BluetoothLEDevice? = null

    /**
     * The no-argument Handler binds to the Looper of the thread that builds this lock. Posted
     * timeouts are not removed; they are silenced by clearing needToShowError instead.
     */
    private var connectingHandler = Handler()

    /**
     * Armed by every reconnect attempt and cleared by connectionManager once the lock connects or
     * settles.
     */
    var needToShowError = false
    /**
     * Keeps repeated connect calls from starting a second token request while one is in flight.
     */
    internal var isGettingAccessToken = false


    /**
     * Fires 30 s after a reconnect attempt and reports a timeout only if no connection event has
     * cleared the flag by then.
     */
    private var runnableStopConnecting = {
        if (needToShowError) {
            callbacks.onLockConnectionError(Exceptions.CONNECTION_TIMEOUT)
        }
    }


    override fun onLockFound(device: BluetoothDevice, rssi: Int, scanRecord: ByteArray) {
        // The wrapped device is stored because tryPreparePairingUp reads it from the field rather
        // than taking a parameter.
        this.bluetoothDevice = BLEHelpers.makeBluetoothLEDevice(device, rssi, scanRecord, true)
        tryPreparePairingUp()

    }

    override fun onScanRecordUpdated(device: BluetoothDevice, rssi: Int, scanRecord: ByteArray) {
    }

    override fun connect() {

        if (linkaLockController == null) {
            if (!isGettingAccessToken) {
                fetchAccessToken()
            }

        } else {

            // A controller that is already connected makes connect a no-op.
            if (linkaLockController?.linka?.isConnected == false) {
                linkaLockController?.doConnectDevice()

                // 30 * 1000 = 30000 ms, the timeout used by connect, lock and unlock alike.
                connectingHandler.postDelayed(runnableStopConnecting, 30 * 1000)
                needToShowError = true
            }
        }

    }

    private fun fetchAccessToken() {

        Log.v("onLockConnectionError Access Token...")

        // Set before the request so a connect issued while the request is pending does not fetch
        // again.
        isGettingAccessToken = true
        LinkaMerchantAPIServiceImpl.fetch_access_token(object : ResponseCallback<LinkaMerchantAPIServiceResponse> {
            override fun onResponse(response: Response<LinkaMerchantAPIServiceResponse>?) {
                isGettingAccessToken = false
                // Only when the API helper accepts the response does the flow move on to finding
                // the lock; otherwise one CONNECTION_ERROR is reported.
                if (LinkaMerchantAPIServiceImpl.check(response, false, null)) {


                    findLock()

                } else if (response?.body() != null) {

                    Log.v(String.format(Locale.getDefault(), "Error: %d %s", response.body()!!.statusCode, response.body()!!.message))
                    Log.v("Error: " + response.body()!!.statusCode + " " + response.body()!!.message)
                    callbacks.onLockConnectionError(Exceptions.CONNECTION_ERROR)

                } else {

                    Log.v("No response from server")
                    callbacks.onLockConnectionError(Exceptions.CONNECTION_ERROR)
                }
            }

            override fun onError(code: Int, message: String?) {
                // A transport failure reports an error and also re-enables future token fetches.
                callbacks.onLockConnectionError(Exceptions.CONNECTION_ERROR)
                isGettingAccessToken = false
            }
        })

    }

    /**
     * Managers are detached before deinitialize so no SDK callbacks reach this lock during
     * teardown. The controller is dropped, so later lock/unlock pair up again.
     */
    override fun disconnect() {
        linkaLockController?.doDisconnectDevice()
        linkaLockController?.doDeleteAllBonds()
        linkaLockController?.setCommunicationManager(null)
        linkaLockController?.setConnectionManager(null)
        linkaLockController?.setOnRefreshListener(null)
        linkaLockController?.deinitialize()
        linkaLockController = null
    }

    override fun lock() {

        if (linkaLockController == null) {

            // The lock command is not remembered; once pairing completes and onLockConnected
            // fires, the caller must issue lock again.
            disconnect()
            findLock()
        } else {

            if (linkaLockController?.linka?.isConnected == true) {
                // Nothing happens if the lock is already locked or a lock is in progress, so
                // repeated calls do not stack commands.
                if (linkaLockController?.linka?.isUnlocked() == true && linkaLockController?.linka?.isLocking == false) {

                    // The controller is read when the 200 ms delay expires, so a disconnect during
                    // the delay turns this into a no-op.
                    Handler().postDelayed({
                        linkaLockController?.doLock()
                    }, 200)
                }
            } else {
                linkaLockController?.doConnectDevice()
                needToShowError = true
                connectingHandler.postDelayed(runnableStopConnecting, 30 * 1000)
            }
        }
    }

    override fun unlock() {

        if (linkaLockController == null) {

            disconnect()
            findLock()
        } else {

            if (isConnected()) {
                try {
                    // As with lock, the command is sent only from a settled locked state.
                    if (linkaLockController?.linka?.isLocked == true && linkaLockController?.linka?.isUnlocking == false) {
                        linkaLockController?.doUnlock()
                    }
                } catch (e: Exception) {
                    // An SDK exception here tears the controller down entirely, so the next unlock
                    // goes through pairing again.
                    e.printStackTrace()
                    disconnect()

                    callbacks.onLockConnectionError(Exceptions.CONNECTION_ERROR)

                }
            } else {
                linkaLockController?.doConnectDevice()
                needToShowError = true
                connectingHandler.postDelayed(runnableStopConnecting, 30 * 1000)
            }


        }


    }

    override fun isLockType(type: LockType): Boolean {
        return type == LockType.LINKA
    }

    override fun getLockState(): LockCallbacks.LockState {

        if (linkaLockController == null) {
            return LockCallbacks.LockState.DISCONNECTED
        }

        // Checks run in order: locked, unlocked, unlocking, locking. A lock reporting none of
        // these yields UNKNOWN.
        if (linkaLockController?.linka?.isConnected == true) {
            if (linkaLockController?.linka?.isLocked == true) {
                return LockCallbacks.LockState.LOCKED
            }
            if (linkaLockController?.linka?.isUnlocked == true) {
                return LockCallbacks.LockState.UNLOCKED
            }

            if (linkaLockController?.linka?.isUnlocking == true) {
                return LockCallbacks.LockState.UNLOCKING
            }

            if (linkaLockController?.linka?.isLocking == true) {
                return LockCallbacks.LockState.LOCKING
            }

            return LockCallbacks.LockState.UNKNOWN

        } else {
            return LockCallbacks.LockState.DISCONNECTED

        }
    }

    override fun isConnected(): Boolean {
        return linkaLockController != null && linkaLockController?.linka?.isConnected == true
    }

    override fun getUnlockingAnimation(): BloomAnimations {
        return BloomAnimations.LINKA_UNLOCKING
    }

    override fun getLockingAnimation(): BloomAnimations {
        return BloomAnimations.LINKA_LOCKING
    }

    /**
     * Both finished states share the same DONE animation; only the in-progress animations are
     * Linka-specific.
     */
    override fun getUnlockedAnimation(): BloomAnimations {
        return BloomAnimations.DONE
    }

    override fun getLockedAnimation(): BloomAnimations {
        return BloomAnimations.DONE
    }

    ///////////////////////////////////////////////////////////////////////////
    // region Linka SDK helpers
    ///////////////////////////////////////////////////////////////////////////


    private fun tryPreparePairingUp() {
        Log.v("tryPreparePairingUp")
        try {
            // Failures thrown here are reported immediately. Success arrives later through
            // linkaAPICallBacks.successCallback.
            LinkaMerchantAPIServiceImpl.tryPreparePairingUp(bluetoothDevice, linkaAPICallBacks)
        } catch (e: Exception) {
            e.printStackTrace()
            callbacks.onLockConnectionError(Exceptions.CONNECTION_ERROR)
        }
    }


    private fun initiateLockControls(lockController: LockController) {
        linkaLockController = lockController
        // Managers are attached before initialize and doConnectDevice, so events from this
        // connection reach connectionManager and communicationManager.
        linkaLockController?.setConnectionManager(connectionManager)
        linkaLockController?.setCommunicationManager(communicationManager)
        linkaLockController?.initialize()
        linkaLockController?.doConnectDevice()
    }


    private val connectionManager = object : LinkaConnectionManager() {
        override fun onConnect(lockController: LockController?) {
            Log.v("on Connect")
            needToShowError = false

        }

        // Only onSettled tells callbacks that the lock is connected; onConnect merely disarms the
        // timeout.
        override fun onSettled(lockController: LockController?) {
            needToShowError = false
            callbacks.onLockConnected()
        }

        override fun onReadRSSI(lockController: LockController?, rssi: Int) {
        }

        // The controller is kept, so later lock or unlock calls reconnect it rather than pairing
        // again.
        override fun onLostConnection(lockController: LockController?) {
            callbacks.onLockDisconnected()
            Log.v("on lost connection")
        }
    }


    private val communicationManager = object : LinkaCommunicationManager() {

        override fun onFetchLockStatusPacket(lockController: LockController?, lockStatusPacket: LockStatusPacket?) {

            // A null packet or state becomes an empty string, which matches no branch, so no state
            // change is reported.
            val state = lockStatusPacket?.GetLockState()?.toString() ?: ""

            // States are matched as strings against the LockState constants. Any other value is
            // silently ignored.
            when {
                state == LockState.LOCK_UNLOCKED -> callbacks.onLockStateChanged(LockCallbacks.LockState.UNLOCKED)
                state == LockState.LOCK_LOCKED -> callbacks.onLockStateChanged(LockCallbacks.LockState.LOCKED)
                state == LockState.LOCK_LOCKING -> callbacks.onLockStateChanged(LockCallbacks.LockState.LOCKING)
                state == LockState.LOCK_UNLOCKING -> callbacks.onLockStateChanged(LockCallbacks.LockState.UNLOCKING)

            }

        }


    }


    /**
     * Callbacks from Linka's SDK
     */
    private val linkaAPICallBacks = object : LinkaMerchantAPIServiceImpl.LinkaMerchantAPICallbacks {
        override fun progressCallback(isLoading: Boolean, state: Int) {
            // Progress state 0 means registering access keys and 1 means pairing. Other values are
            // ignored.
            when (state) {
                0 -> Log.v("Registering access keys")
                1 -> Log.v("Pairing up lock")
                else -> {
                }
            }
        }

        override fun callback(linka: Linka, isValid: Boolean, showError: Boolean, errorCode: Int) {
            // An invalid result is reported only when the SDK asks for an error to be shown;
            // otherwise it passes silently.
            if (!isValid && showError) {
                Log.v("Error: " + errorCode)
                callbacks.onLockConnectionError(Exceptions.CONNECTION_ERROR)
            }
        }

        override fun successCallback(lockController: LockController) {
            Log.v("Pairing success")
            initiateLockControls(lockController)
            Log.v("initiating lock controls")
        }


    }


///////////////////////////////////////////////////////////////////////////
// endregion
///////////////////////////////////////////////////////////////////////////

}
