/*
 * Unlocks a list of bikes one after another from a bound service and reports progress to a
 * MassUnlockListener. startUnlock resets the state and calls next. After a 2-second pause, next
 * builds a TOP or AXA lock for the bike at currentPosition, connects it and starts a 10-second
 * connect timeout. From there the lock callbacks drive the run: a connection starts a 10-second
 * unlock timeout, and an unlock, an error or either timeout releases the lock, advances the index
 * and calls next again.
 */
package admin.sharedbikes.bloom.lock.top

import admin.sharedbikes.bloom.api.bikelist.BikeData
import admin.sharedbikes.bloom.lock.BloomLock
import admin.sharedbikes.bloom.lock.LockType
import admin.sharedbikes.bloom.lock.LockTypeConstants
import admin.sharedbikes.bloom.lock.axa.AxaLock
import admin.sharedbikes.bloom.utils.logger.Log
import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.IBinder

class MassUnlockService : Service(), BloomLock.LockCallbacks {

    var callBack: MassUnlockListener? = null
    lateinit var locksList: List<BikeData>
    /**
     * Cleared at each start and passed as this same list to onUnlockComplete.
     */
    var failedLocks = arrayListOf<BikeData>()
    var lock: BloomLock? = null
    var isUnlocking = false
    /**
     * Index into locksList; each outcome (unlocked, error or timeout) increments it once before
     * calling next.
     */
    var currentPosition = 0

    private val binder = LocalBinder()

    inner class LocalBinder : Binder() {
        fun getService(): MassUnlockService = this@MassUnlockService
    }

    override fun onBind(intent: Intent?): IBinder = binder

    /**
     * locksList must be assigned here before the runnables or callbacks read it, since it is
     * lateinit. Because next only posts a delayed task, onStartUnlock reaches the listener before
     * the first onConnecting.
     */
    fun startUnlock(items: List<BikeData>) {
        locksList = items
        isUnlocking = true
        currentPosition = 0
        failedLocks.clear()
        next()
        callBack?.onStartUnlock()
    }

    /**
     * Holds only the two timeouts, so removeCallbacksAndMessages(null) clears whichever one is
     * pending.
     */
    var handler = Handler()

    // Gives up on the current lock when it does not connect in time and moves on; its pending
    // connect is dropped, so it cannot answer for the next lock
    var cancelConnect = object : Runnable {
        override fun run() {
            releaseLock()
            if (currentPosition < locksList.size) {
                failedLocks.add(locksList[currentPosition])
                Log.e("Lock", "Canceled ${locksList[currentPosition].macAddress}")
            }
            currentPosition++
            next()
        }
    }

    // Marks the current lock as failed when it does not unlock in time, lets it go and moves on
    var cancelUnlock = object : Runnable {
        override fun run() {
            if (currentPosition < locksList.size) {
                Log.e("Lock", "Unlock Canceled ${locksList[currentPosition].macAddress}")
                failedLocks.add(locksList[currentPosition])
            }
            releaseLock()
            currentPosition++
            next()
        }
    }

    // Clears the lock before letting it go (a TOP lock is destroyed, others disconnected), so a
    // late answer from it finds no lock
    private fun releaseLock() {
        val current = lock
        lock = null
        if (current is TopLock) current.destroy() else current?.disconnect()
    }

    fun next() {

        // The pause runs on a separate Handler, so clearing the timeouts on handler does not
        // cancel it.
        Handler().postDelayed({
            if (currentPosition < locksList.size) {
                callBack?.onConnecting(locksList[currentPosition])
                // Underscores and hyphens are stripped and the text lowercased before matching,
                // e.g. "Axa-Lock" becomes "axalock". If no constant matches, no new lock is built
                // here, and with lock left null only the 10-second cancelConnect timeout moves on
                // and counts the bike as failed.
                when (locksList[currentPosition].lockType!!.replace("_", "").replace("-", "").toLowerCase()) {
                    LockTypeConstants.TOP -> {
                        lock = TopLock(locksList[currentPosition].macAddress ?: "", this@MassUnlockService)
                    }
                    LockTypeConstants.AXA -> {
                        lock = AxaLock(locksList[currentPosition].macAddress ?: "", this@MassUnlockService)
                    }
                }
                lock?.lockId = locksList[currentPosition].id.toString()
                lock?.connect()
                handler.postDelayed(cancelConnect, 10000)
            } else {
                callBack?.onUnlockComplete(failedLocks)
            }
        },2000)
    }

    override fun onLockConnected() {
        // Drops the pending cancelConnect before the unlock timeout is started.
        handler.removeCallbacksAndMessages(null)
        lock?.unlock()
        handler.postDelayed(cancelUnlock, 10000)
    }

    override fun onLockDisconnected() {
        Log.e("Mass", "onLockDisconnected")
    }

    override fun onLockStateChanged(state: BloomLock.LockCallbacks.LockState) {
        when (state) {
            BloomLock.LockCallbacks.LockState.UNLOCKED -> {
                handler.removeCallbacksAndMessages(null)
                if (lock?.isLockType(LockType.TOP)!!) {
                    (lock as TopLock).destroy()
                }
                lock = null
                // Reports the bike at the index before it is advanced.
                callBack?.onUnlocked(locksList[currentPosition])
                currentPosition++
                next()
            }
            else -> {
            }
        }
    }

    /**
     * Records this bike as failed; a late error from a lock cancelConnect gave up finds no lock.
     */
    override fun onLockConnectionError(error: BloomLock.Exceptions) {
        if (lock == null) return
        handler.removeCallbacksAndMessages(null)
        // The bike is recorded before the index moves, so it names the lock that failed.
        failedLocks.add(locksList[currentPosition])
        currentPosition++
        if (lock?.isLockType(LockType.TOP)!!) {
            (lock as TopLock).destroy()
        }
        lock = null
        next()
    }

    interface MassUnlockListener {
        fun onStartUnlock()
        fun onConnecting(bikeData: BikeData)
        fun onUnlocked(bikeData: BikeData)
        /**
         * Receives the service's own failedLocks list.
         */
        fun onUnlockComplete(failedBikes: ArrayList<BikeData>)
    }
}
