/*
 * Drives an Omni bike lock from an admin screen. After the base post-create step it builds an
 * OmniLock from the bike's MAC address, connects, and wires buttons to unlock, to submit the
 * bike's details, or to query the lock state. The lock answers through the LockCallbacks methods,
 * which update dialogs and buttons on the UI thread and report actions tagged with the lock id.
 * The actionType field is shared between the click handler and onLockStateChanged, and the lock is
 * disconnected when the activity is destroyed.
 */
package admin.sharedbikes.bloom.activity

import admin.sharedbikes.bloom.R
import admin.sharedbikes.bloom.core.BaseLockActivity
import admin.sharedbikes.bloom.core.enum_.BloomAnimations
import admin.sharedbikes.bloom.lock.BloomLock
import admin.sharedbikes.bloom.lock.BloomLock.LockCallbacks.LockState
import admin.sharedbikes.bloom.lock.LockTypeConstants
import admin.sharedbikes.bloom.lock.omni.OmniLock
import admin.sharedbikes.bloom.utils.logger.Log
import admin.sharedbikes.bloom.view.LoginEditText
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.design.widget.TextInputEditText
import android.support.v7.widget.AppCompatButton
import android.view.View
import android.view.inputmethod.EditorInfo

class OmniLockActivity : BaseLockActivity(), BloomLock.LockCallbacks, View.OnClickListener {
    var lock: OmniLock? = null
    /**
     * Starts as UNLOCK, so an UNLOCKED state arriving before any button press still shows the
     * dialog and is reported.
     */
    var actionType: ActionType = ActionType.UNLOCK

    enum class ActionType {
        PINCHECK, UNLOCK, UNKNOWN
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        findViewById<AppCompatButton>(R.id.unlock).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.update).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.pin_status).setOnClickListener(this)
        // Falls back to an empty address when bikeData or its macAddress is null.
        lock = OmniLock(bikeData?.macAddress ?: "", this)
        // If bikeData is null, Kotlin's nullable toString yields the text "null"; updateBikeId can
        // replace this id later.
        lock?.lockId = bikeData?.id.toString()
        lock?.connect()
        showProgressDialog("Connecting")
        // With the pin-status button hidden, the PINCHECK branch in onClick runs only if the
        // button is made visible again.
        findViewById<AppCompatButton>(R.id.pin_status).visibility = View.GONE
        findViewById<LoginEditText>(R.id.dicription).findViewById<TextInputEditText>(R.id.input).setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE && validate()) {
                // Because of the && above, validate() must pass before the bike number text is
                // parsed as an Int and submitted.
                submit(findViewById<LoginEditText>(R.id.bike_no).findViewById<TextInputEditText>(R.id.input).text.toString().toInt(), findViewById<LoginEditText>(R.id.model_txt).text,
                        findViewById<LoginEditText>(R.id.dicription).text, findViewById<LoginEditText>(R.id.mac_txt).text, LockTypeConstants.OMNI, "")
            }
            // Returning false leaves the IME action unconsumed, so the editor's default handling
            // still runs.
            false
        }
    }

    override fun onClick(v: View?) {
        val id = v?.id
        // The clicked view's id is matched against each button's id, which is looked up again on
        // every click.
        if (id == findViewById<AppCompatButton>(R.id.unlock).id) {
            actionType = ActionType.UNLOCK
            showProgressDialog("Connecting")
            lock?.unlock()
        } else if (id == findViewById<AppCompatButton>(R.id.update).id) {
            if (validate()) {
                submit(findViewById<LoginEditText>(R.id.bike_no).findViewById<TextInputEditText>(R.id.input).text.toString().toInt(), findViewById<LoginEditText>(R.id.model_txt).text,
                        findViewById<LoginEditText>(R.id.dicription).text, findViewById<LoginEditText>(R.id.mac_txt).text, LockTypeConstants.OMNI
                        , "")
            }
        } else if (id == findViewById<AppCompatButton>(R.id.pin_status).id) {
            actionType = ActionType.PINCHECK
            showProgressDialog("Connecting")
            // Sets PINCHECK first, so an UNLOCKED state from this query fails the UNLOCK check and
            // shows no unlock dialog.
            lock?.getLockState()
        }
    }


    override fun onLockConnected() {
        // Callbacks may arrive off the main thread, so dialog and view work is posted to the UI
        // thread.
        runOnUiThread({
            dismissProgressDialog()
            findViewById<AppCompatButton>(R.id.unlock).isEnabled = true
        })
    }

    override fun onLockDisconnected() {
        runOnUiThread({
            findViewById<AppCompatButton>(R.id.unlock).isEnabled = false
            dismissProgressDialog()
        })
        Log.v("Lock disconnected")
    }

    override fun onLockStateChanged(state: BloomLock.LockCallbacks.LockState) {
        Log.v("Lock status changed" + state.toString())
        runOnUiThread {
            when (state) {
                LockState.CONNECTING -> showProgressDialog("Connecting")
                LockState.UNLOCKING -> {
                    showProgressDialog("Unlocking")
                    // Reported whenever unlocking starts, whatever actionType is.
                    reportAction(BaseLockActivity.ACTION_UNLOCK_CALLED, lock?.lockId)
                }
                LockState.UNLOCKED -> {
                    // Resetting to UNKNOWN means later UNLOCKED states are ignored until the
                    // unlock button is pressed again.
                    if (actionType == ActionType.UNLOCK) {
                        actionType = ActionType.UNKNOWN
                        showInfoDialog("Unlocked", lock?.getUnlockedAnimation())
                        reportAction(BaseLockActivity.ACTION_UNLOCKED, lock?.lockId)
                    }
                }
            // Reported for every LOCKED state, without any actionType check.
            LockState.LOCKED -> reportAction(BaseLockActivity.ACTION_LOCKED, lock?.lockId)
                LockState.NUMBER_UPDATED ->
                    Handler(Looper.getMainLooper()).postDelayed({
                        onBackPressed()
                    }, 300)
                else -> {
                }
            }
        }
    }

    override fun onLockConnectionError(error: BloomLock.Exceptions) {
        Log.v("Lock connection error" + error.toString())
        // Disconnects before the UI work is posted, so the lock is released even though the dialog
        // appears later.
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
        // Later reportAction calls use this id instead of the one taken from bikeData.
        lock?.lockId = lockid.toString()
    }

    override fun onDestroy() {
        super.onDestroy()
        lock?.disconnect()
    }

    override fun onLockUpdated() {
        Handler(Looper.getMainLooper()).postDelayed({
            onBackPressed()
        }, 300)
    }
}
