/*
 * Connects to an Omni cable lock by the bike's MAC address, lets the operator unlock it, and
 * submits edited bike details. Lock events come in through the BloomLock.LockCallbacks methods,
 * and each UI change they make is wrapped in runOnUiThread. actionType is set by button taps and
 * decides whether an UNLOCKED event counts as a user unlock; isUnlocked then makes the next LOCKED
 * event show a dialog and report ACTION_LOCKED. The lock is created and connected in onPostCreate,
 * and disconnected on a connection error or in onDestroy.
 */
package admin.sharedbikes.bloom.activity

import admin.sharedbikes.bloom.R
import admin.sharedbikes.bloom.core.BaseLockActivity
import admin.sharedbikes.bloom.core.enum_.BloomAnimations
import admin.sharedbikes.bloom.lock.BloomLock
import admin.sharedbikes.bloom.lock.LockTypeConstants
import admin.sharedbikes.bloom.lock.omni.OmniCableLock
import admin.sharedbikes.bloom.utils.logger.Log
import admin.sharedbikes.bloom.view.LoginEditText

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.design.widget.TextInputEditText
import android.support.v7.widget.AppCompatButton
import android.view.View
import android.view.inputmethod.EditorInfo

class OmniCableLockActivity : BaseLockActivity(), BloomLock.LockCallbacks, View.OnClickListener {

    var lock: OmniCableLock? = null
    var actionType: ActionType = ActionType.UNLOCK
    /**
     * Set only after a confirmed UNLOCK action, so that a later LOCKED event can be reported as a
     * relock.
     */
    private var isUnlocked = false

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        findViewById<AppCompatButton>(R.id.unlock).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.update).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.pin_status).setOnClickListener(this)


        lock = OmniCableLock(getBikeData()?.macAddress ?: "", this)
        lock?.setLockId(getBikeData()?.id.toString())
        lock?.connect()
        // This dialog stays up until onLockConnected or onLockConnectionError dismisses it.
        showProgressDialog("Connecting")
        findViewById<AppCompatButton>(R.id.pin_status).visibility = View.GONE
        // Pressing Done on the description field submits the same values as the update button, but
        // only when validate() passes, since the bike number is parsed with toInt().
        findViewById<LoginEditText>(R.id.dicription).findViewById<TextInputEditText>(R.id.input)
            .setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE && validate()) {
                    submit(
                        findViewById<LoginEditText>(R.id.bike_no).findViewById<TextInputEditText>(R.id.input).text.toString().toInt(),
                        findViewById<LoginEditText>(R.id.model_txt).text,
                        findViewById<LoginEditText>(R.id.dicription).text,
                        findViewById<LoginEditText>(R.id.mac_txt).text,LockTypeConstants.OMNI_CABLE,""
                    )
                }

                // Returning false leaves the action unconsumed, so the default IME handling still
                // runs.
                false
            }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // Each branch compares the clicked view's id with the id of a button looked up from
            // the layout.
            findViewById<AppCompatButton>(R.id.unlock).id -> {
                actionType = ActionType.UNLOCK
                showProgressDialog("Connecting")
                lock?.unlock()
            }
            findViewById<AppCompatButton>(R.id.pin_status).id->{
                // Because actionType is not UNLOCK here, an UNLOCKED state produced by this query
                // shows no dialog and reports nothing.
                actionType = ActionType.PINCHECK

                showProgressDialog("Connecting")
                lock?.getLockState()
            }

            findViewById<AppCompatButton>(R.id.update).id -> {
                if (validate())
                    submit(
                        findViewById<LoginEditText>(R.id.bike_no).findViewById<TextInputEditText>(R.id.input).text.toString().toInt(),
                        findViewById<LoginEditText>(R.id.model_txt).text,
                        findViewById<LoginEditText>(R.id.dicription).text,
                        findViewById<LoginEditText>(R.id.mac_txt).text,LockTypeConstants.OMNI_CABLE,""
                    )

            }
        }

    }

    override fun onLockConnected() {
        runOnUiThread {
            dismissProgressDialog()
            findViewById<AppCompatButton>(R.id.unlock).isEnabled = true
        }

    }

    override fun onLockDisconnected() {
        runOnUiThread { findViewById<AppCompatButton>(R.id.unlock).isEnabled = false }
        Log.v("Lock disconnected")
    }

    override fun onLockStateChanged(state: BloomLock.LockCallbacks.LockState) {
        Log.v("Lock status changed" + state.toString())
        runOnUiThread {
            when (state) {
                BloomLock.LockCallbacks.LockState.CONNECTING -> {
                    showProgressDialog("Connecting")

                }
                BloomLock.LockCallbacks.LockState.LOCKED -> {
                    dismissProgressDialog()

                    // Only a lock that follows a confirmed unlock is reported, so connecting to a
                    // lock that is already locked shows nothing.
                    if (isUnlocked) {
                        showInfoDialog("Locked")
                        reportAction(BaseLockActivity.ACTION_LOCKED,lock?.lockId)

                    }
                    isUnlocked = false
                }
                BloomLock.LockCallbacks.LockState.NUMBER_UPDATED -> {

                    // Closes the screen after a 300 ms delay on the main looper.
                    Handler(Looper.getMainLooper()).postDelayed({onBackPressed()},300)

                }

                BloomLock.LockCallbacks.LockState.UNLOCKED -> {


                    if (actionType == ActionType.UNLOCK) {
                        isUnlocked = true
                        // Resetting to UNKNOWN means that repeated UNLOCKED events are not
                        // reported again until unlock is tapped once more.
                        actionType = ActionType.UNKNOWN

                        showInfoDialog("Unlocked", lock?.unlockedAnimation)
                        reportAction(BaseLockActivity.ACTION_UNLOCKED,lock?.lockId)
                    }

                }
                BloomLock.LockCallbacks.LockState.UNLOCKING -> {
                    showProgressDialog("Unlocking")
                    // This is reported on every UNLOCKING event, whatever actionType holds.
                    reportAction(BaseLockActivity.ACTION_UNLOCK_CALLED,lock?.lockId)

                }
                else -> {
                }

            }
        }
    }

    override fun onLockConnectionError(error: BloomLock.Exceptions) {
        Log.v("Lock connection error" + error.toString())
        // Disconnects first, then shows the error's enum name with the try-again animation.
        lock?.disconnect()
        runOnUiThread {
            dismissProgressDialog()
            showInfoDialog(error.name, BloomAnimations.TRY_AGAIN)
        }

    }

    override fun updateBikeNumber(updateCode: String?) {
        runOnUiThread {
            onBackPressed()
        }

    }

    override fun updateBikeId(lockid: Int) {
        // Keeps the lock's id in step with the id passed in, so that later reportAction calls send
        // it.
        lock?.setLockId(lockid.toString())
    }


    override fun onLockUpdated() {
        Handler(Looper.getMainLooper()).postDelayed({onBackPressed()},300)

    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the lock connection when the activity goes away.
        lock?.disconnect()
    }

    /**
     * Records which button started the current lock operation, so that onLockStateChanged can tell
     * a user unlock from other state reports.
     */
    enum class ActionType {
        PINCHECK,
        UNLOCK,
        UNKNOWN
    }
}
