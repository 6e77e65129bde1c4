/*
 * Drives one BL10 lock from an admin screen. On post-create it builds the lock from the current
 * bike's MAC and id, connects, and shows a progress dialog until the lock calls back. Button
 * clicks set actionType before asking the lock to unlock or read its state. The lock callbacks
 * switch to the UI thread to update dialogs, toggle the unlock button and report actions. The same
 * screen submits bike number, model, description and MAC edits, and closes itself when an update
 * callback arrives.
 */
package admin.sharedbikes.bloom.activity

import admin.sharedbikes.bloom.R
import admin.sharedbikes.bloom.core.BaseLockActivity
import admin.sharedbikes.bloom.core.enum_.BloomAnimations
import admin.sharedbikes.bloom.lock.BloomLock.Exceptions
import admin.sharedbikes.bloom.lock.BloomLock.LockCallbacks
import admin.sharedbikes.bloom.lock.BloomLock.LockCallbacks.LockState
import admin.sharedbikes.bloom.lock.LockTypeConstants
import admin.sharedbikes.bloom.lock.bl10.BL10Lock
import admin.sharedbikes.bloom.utils.logger.Log
import admin.sharedbikes.bloom.view.LoginEditText

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.design.widget.TextInputEditText
import android.support.v7.widget.AppCompatButton
import android.view.View
import android.view.inputmethod.EditorInfo

class BL10LockActivity : BaseLockActivity(), LockCallbacks, View.OnClickListener {

    var lock: BL10Lock? = null
    /**
     * Records which request is in flight; onLockStateChanged reads it so an UNLOCKED state shows
     * the dialog and reports only once per unlock request, after which it becomes UNKNOWN.
     */
    var actionType: ActionType = ActionType.UNLOCK

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        findViewById<AppCompatButton>(R.id.unlock).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.update).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.pin_status).setOnClickListener(this)

        var mac = bikeData?.macAddress ?: ""
        lock = BL10Lock(mac, this)

        // The string template turns a null bikeData into the text "null" rather than failing.
        lock?.lockId = "${bikeData?.id}"

        // Connection starts before the dialog is shown; onLockConnected or onLockConnectionError
        // dismisses it.
        lock?.connect()
        showProgressDialog("Connecting")


        // Hidden right after its click listener is set, so the PINCHECK branch only runs if the
        // button is shown again.
        val pinStatus = findViewById<AppCompatButton>(R.id.pin_status)
        pinStatus.visibility = View.GONE


        //update
        val description: LoginEditText = findViewById(R.id.dicription)
        // Pressing Done here runs the same validate-then-submit as the update button; returning
        // false leaves the editor's default Done handling in place.
        description.findViewById<TextInputEditText>(R.id.input).setOnEditorActionListener { _, actionId, event ->

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (validate()) {
                    // toInt() throws NumberFormatException on text that is not an integer.
                    submit(findViewById<LoginEditText>(R.id.bike_no).findViewById<TextInputEditText>(R.id.input).text.toString().toInt(), findViewById<LoginEditText>(R.id.model_txt).text, findViewById<LoginEditText>(R.id.dicription).text, findViewById<LoginEditText>(R.id.mac_txt).text, LockTypeConstants.BL10, "")
                }
            }
            false
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // Each branch matches against the id of a freshly looked-up button, which is the same
            // as matching its R.id value.
            findViewById<AppCompatButton>(R.id.unlock).id -> {
                // Set before unlock() so the later UNLOCKED state is treated as this request's
                // result.
                actionType = ActionType.UNLOCK
                showProgressDialog("Connecting")
                lock?.unlock()
            }
            findViewById<AppCompatButton>(R.id.update).id -> {
                if (validate()) {
                    submit(findViewById<LoginEditText>(R.id.bike_no).findViewById<TextInputEditText>(R.id.input).text.toString().toInt(), findViewById<LoginEditText>(R.id.model_txt).text, findViewById<LoginEditText>(R.id.dicription).text, findViewById<LoginEditText>(R.id.mac_txt).text, LockTypeConstants.BL10, "")
                }
            }
            findViewById<AppCompatButton>(R.id.pin_status).id -> {
                actionType = ActionType.PINCHECK
                showProgressDialog("Connecting")
                lock?.getLockState()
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

    override fun onLockStateChanged(state: LockState) {
        Log.v("Lock status changed" + state.toString())
        runOnUiThread {
            when (state) {
                LockState.CONNECTING -> {
                    showProgressDialog("Connecting")
                }
                LockState.UNLOCKING -> {

                    showProgressDialog("Unlocking")
                    // Reported every time UNLOCKING arrives, whatever actionType is.
                    reportAction(ACTION_UNLOCK_CALLED, lock?.lockId)
                }
                LockState.UNLOCKED -> {
                    // UNLOCKED seen during a pin check or after the first report is ignored.
                    if (actionType == ActionType.UNLOCK) {
                        actionType = ActionType.UNKNOWN
                        showInfoDialog("Unlocked", lock?.unlockedAnimation)
                        reportAction(ACTION_UNLOCKED, lock?.lockId)
                    }
                }
                LockState.LOCKED -> {
                    reportAction(ACTION_LOCKED, lock?.lockId)
                }

                LockState.NUMBER_UPDATED -> {
                    // Closes the screen 300 ms later on the main looper.
                    Handler(Looper.getMainLooper()).postDelayed({
                        onBackPressed()
                    }, 300)

                }
                else -> {

                }
            }
        }
    }


    override fun onLockConnectionError(error: Exceptions) {
        Log.v("Lock connection error" + error.toString())
        // The lock is disconnected first, then the error's enum name becomes the dialog text with
        // the try-again animation.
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
        // Replaces the id taken from bikeData, so later reportAction calls carry this id.
        lock?.lockId = "${lockid}"
    }

    override fun updateBikeNumber(updateCode: String?) {
        runOnUiThread {
            onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // The lock reference stays set after disconnecting, so late callbacks can still reach this
        // activity.
        lock?.disconnect()
    }

    enum class ActionType {
        PINCHECK,
        UNLOCK,
        UNKNOWN
    }
}
