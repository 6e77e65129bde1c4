/*
 * Drives a single AxaLock from an admin screen. After creation it builds the lock from the bike
 * data's MAC address and id, connects, and wires three buttons: unlock, submit the bike form, and
 * query the lock state. Lock callbacks then update progress and info dialogs and report unlock and
 * lock actions. actionType records the user's last request, so an UNLOCKED state shows its dialog
 * only for an unlock request. The lock is disconnected on a connection error and when the activity
 * is destroyed.
 */
package admin.sharedbikes.bloom.activity

import admin.sharedbikes.bloom.R
import admin.sharedbikes.bloom.core.BaseLockActivity
import admin.sharedbikes.bloom.core.enum_.BloomAnimations
import admin.sharedbikes.bloom.lock.BloomLock
import admin.sharedbikes.bloom.lock.LockTypeConstants
import admin.sharedbikes.bloom.lock.axa.AxaLock
import admin.sharedbikes.bloom.utils.logger.Log
import admin.sharedbikes.bloom.view.LoginEditText

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.design.widget.TextInputEditText
import android.support.v7.widget.AppCompatButton
import android.view.View
import android.view.inputmethod.EditorInfo

class AxaERL2LockActivity : BaseLockActivity(), BloomLock.LockCallbacks, View.OnClickListener {
    var lock: AxaLock? = null

    enum class ActionType {
        PINCHECK, UNLOCK, UNKNOWN
    }

    /**
     * Starts as UNLOCK, so the first UNLOCKED state shows its dialog even before a button is
     * pressed. It is then reset to UNKNOWN, and later UNLOCKED notifications are ignored until
     * unlock is tapped again.
     */
    var actionType: ActionType = ActionType.UNLOCK

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        findViewById<AppCompatButton>(R.id.unlock).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.update).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.pin_status).setOnClickListener(this)

        // With no bike data the lock gets an empty address. On the next line a null id becomes the
        // text "null", because toString() on a nullable value never returns null.
        lock = AxaLock(getBikeData()?.macAddress ?: "", this)
        lock?.lockId = getBikeData()?.id.toString()

        lock?.connect()
        showProgressDialog("Connecting")
        // The state-query button is hidden right after its listener is set, so PINCHECK is not
        // offered on start.
        findViewById<AppCompatButton>(R.id.pin_status).visibility = View.GONE

        // Submit the form when the keyboard "done" action is pressed on the description field
        findViewById<LoginEditText>(R.id.dicription).findViewById<TextInputEditText>(R.id.input).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (validate()) {
                    // toInt() parses the bike number field and throws on non-numeric text, so
                    // validate() must pass first.
                    submit(findViewById<LoginEditText>(R.id.bike_no).findViewById<TextInputEditText>(R.id.input).text.toString().toInt(),
                            findViewById<LoginEditText>(R.id.model_txt).text, findViewById<LoginEditText>(R.id.dicription).text,
                            findViewById<LoginEditText>(R.id.mac_txt).text, LockTypeConstants.AXA, "")
                }
            }
            // Returning false leaves the event unconsumed, so the keyboard still handles the done
            // action itself.
            false
        }
    }

    override fun onClick(v: View?) {
        val id = v?.id
        // Each branch compares the clicked view's id with a button's id. With no else branch,
        // clicks from any other view do nothing.
        when {
            id == findViewById<AppCompatButton>(R.id.unlock).id -> {
                actionType = ActionType.UNLOCK
                showProgressDialog("Connecting")
                lock?.unlock()
            }

            id == findViewById<AppCompatButton>(R.id.update).id -> {
                if (validate()) {
                    submit(findViewById<LoginEditText>(R.id.bike_no).findViewById<TextInputEditText>(R.id.input).text.toString().toInt(),
                            findViewById<LoginEditText>(R.id.model_txt).text, findViewById<LoginEditText>(R.id.dicription).text,
                            findViewById<LoginEditText>(R.id.mac_txt).text, LockTypeConstants.AXA, "")
                }
            }

            id == findViewById<AppCompatButton>(R.id.pin_status).id -> {
                actionType = ActionType.PINCHECK
                showProgressDialog("Connecting")
                lock?.getLockState()
            }
        }
    }

    override fun onLockConnected() {
        // Lock callbacks may arrive off the main thread, so dialog and view work is posted to the
        // UI thread.
        runOnUiThread {
            dismissProgressDialog()
            // Unlock is enabled only after a connection is made, and onLockDisconnected disables
            // it again.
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

                BloomLock.LockCallbacks.LockState.UNLOCKING -> {
                    showProgressDialog("Unlocking")
                    reportAction(ACTION_UNLOCK_CALLED, this@AxaERL2LockActivity.lock?.lockId)
                }

                // For PINCHECK or UNKNOWN requests, an UNLOCKED state shows nothing and reports
                // nothing.
                BloomLock.LockCallbacks.LockState.UNLOCKED -> {
                    if (actionType == ActionType.UNLOCK) {
                        actionType = ActionType.UNKNOWN
                        showInfoDialog("Unlocked", this@AxaERL2LockActivity.lock?.unlockedAnimation)
                        reportAction(ACTION_UNLOCKED, this@AxaERL2LockActivity.lock?.lockId)
                    }
                }

                BloomLock.LockCallbacks.LockState.LOCKED -> {
                    reportAction(ACTION_LOCKED, this@AxaERL2LockActivity.lock?.lockId)
                }

                BloomLock.LockCallbacks.LockState.NUMBER_UPDATED -> {
                    // Waits 300 ms on the main looper before leaving the screen after the number
                    // update.
                    Handler(Looper.getMainLooper()).postDelayed({
                        onBackPressed()
                    }, 300)
                }
                else -> {

                }

            }
        }
    }

    override fun onLockConnectionError(error: BloomLock.Exceptions) {
        Log.v("Lock connection error" + error.toString())
        // The lock is disconnected on the callback thread before the error dialog is posted to the
        // UI thread.
        lock?.disconnect()
        runOnUiThread {
            dismissProgressDialog()
            showInfoDialog(error.name, BloomAnimations.TRY_AGAIN)
        }
    }

    override fun onLockUpdated() {
        Handler(Looper.getMainLooper()).postDelayed({
            onBackPressed()
        }, 300)
    }

    override fun updateBikeId(lockid: Int) {
        // Later reportAction calls use this new id, because they read lockId when they run.
        lock?.lockId = lockid.toString()
    }

    override fun updateBikeNumber(updateCode: String?) {
        // updateCode is not read; the screen simply closes.
        runOnUiThread {
            onBackPressed()
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // The safe call skips disconnecting when no lock was created.
        lock?.disconnect()
    }
}
