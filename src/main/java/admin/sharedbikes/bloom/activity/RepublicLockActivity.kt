/*
 * Runs one Republic bike lock for as long as this screen is open. onPostCreate connects the three
 * buttons and the description field's Done key, builds the lock from the bike data's MAC address
 * and id, and connects to it. Each lock button sets `action` before it calls the lock. The lock
 * reports back through the LockCallbacks overrides, and onLockStateChanged reads `action` to
 * choose how an unlock result is shown. The Update button and the Done key both check the form and
 * submit it with the lock type "republic". onDestroy disconnects the lock.
 */
package admin.sharedbikes.bloom.activity

import admin.sharedbikes.bloom.R
import admin.sharedbikes.bloom.core.BaseLockActivity
import admin.sharedbikes.bloom.core.enum_.BloomAnimations
import admin.sharedbikes.bloom.lock.BloomLock
import admin.sharedbikes.bloom.lock.republic.RepublicLock
import admin.sharedbikes.bloom.utils.logger.Log
import admin.sharedbikes.bloom.view.LoginEditText

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.design.widget.TextInputEditText
import android.support.v7.widget.AppCompatButton
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView

class RepublicLockActivity : BaseLockActivity(), BloomLock.LockCallbacks, View.OnClickListener {


    /**
     * The back press is posted through a main-looper Handler, so it runs on the UI thread 300 ms
     * after the update is reported, whatever thread the callback came on.
     */
    override fun onLockUpdated() {
        Handler(Looper.getMainLooper()).postDelayed(Runnable {
            onBackPressed()
        }, 300)
    }

    /**
     * Passes the new numeric id to the lock as a string, and does nothing while the lock is still
     * null.
     */
    override fun updateBikeId(lockid: Int) {
        lock?.setLockId(lockid.toString())
    }

    /**
     * Stays null until onPostCreate builds it, so every use goes through a safe call.
     */
    var lock: RepublicLock? = null

    /**
     * Compares the clicked view's id with each button's id, and does nothing when the view is
     * null.
     */
    override fun onClick(v: View?) {
        val id = v?.id

        if (id != null && id == findViewById<AppCompatButton>(R.id.unlock).id) {
            // This is set before unlock() so that the later UNLOCKED callback knows this request
            // came from the Unlock button.
            action = ActionType.UNLOCK
            showProgressDialog("Connecting")
            lock?.unlock()
        } else if (id != null && id == findViewById<AppCompatButton>(R.id.update).id) {
            // Submits only when validate() passes. The bike number field is read and parsed to an
            // Int.
            if (validate()) {
                // With no lock the pre-lock code is sent as an empty string.
                submit(findViewById<LoginEditText>(R.id.bike_no).findViewById<TextInputEditText>(R.id.input).text.toString().toInt(), findViewById<LoginEditText>(R.id.model_txt).text, findViewById<LoginEditText>(R.id.dicription).text,
                        findViewById<LoginEditText>(R.id.mac_txt).text, "republic", lock?.preLockCode ?: "")
            }
        } else if (id != null && id == findViewById<AppCompatButton>(R.id.pin_status).id) {
            // With PINCHECK, an UNLOCKED state shows a snackbar instead of the unlocked dialog.
            action = ActionType.PINCHECK
            showProgressDialog("Connecting")
            lock?.getLockState()
        }
    }

    override fun onLockConnected() {
        Log.v("Lock connected")
        dismissProgressDialog()
        Log.v("Lock connected ourt")
    }

    override fun onLockDisconnected() {
        Log.v("Lock disconnected")
    }

    /**
     * Starts as UNLOCK, and the last button pressed replaces it.
     */
    var action: ActionType = ActionType.UNLOCK

    /**
     * States still in progress show a progress dialog. Final states dismiss it and give feedback.
     * Any other state is ignored.
     */
    override fun onLockStateChanged(state: BloomLock.LockCallbacks.LockState) {
        Log.v("Lock status changed" + state.toString())
        when (state) {
            BloomLock.LockCallbacks.LockState.CONNECTING -> showProgressDialog("Connecting")
            BloomLock.LockCallbacks.LockState.UNLOCKING -> {
                showProgressDialog("Unlocking")
                // Reports that an unlock has started. Both UNLOCKED branches later report
                // ACTION_UNLOCKED.
                reportAction(BaseLockActivity.ACTION_UNLOCK_CALLED, lock?.lockId)
            }
            BloomLock.LockCallbacks.LockState.UNLOCKED -> {
                dismissProgressDialog()
                when (action) {
                    ActionType.UNLOCK -> {
                        showInfoDialog("Unlocked", lock?.unlockedAnimation)
                        reportAction(BaseLockActivity.ACTION_UNLOCKED, lock?.lockId)
                    }
                    ActionType.PINCHECK -> {
                        showSnackBar(currentFocus, "Unlocked")
                        reportAction(BaseLockActivity.ACTION_UNLOCKED, lock?.lockId)
                    }
                }
            }
            // A LOCKED state always shows "Pin Inserted", whatever the current action is.
            BloomLock.LockCallbacks.LockState.LOCKED -> {
                dismissProgressDialog()
                showSnackBar(currentFocus, "Pin Inserted")
                reportAction(BaseLockActivity.ACTION_LOCKED, lock?.lockId)
            }
            else -> {}
        }
    }

    /**
     * Disconnects the lock and clears the progress dialog, then shows the error's enum name with
     * the try-again animation.
     */
    override fun onLockConnectionError(error: BloomLock.Exceptions) {
        Log.v("Lock connection error" + error.toString())
        lock?.disconnect()
        dismissProgressDialog()
        showInfoDialog(error.name, BloomAnimations.TRY_AGAIN)
    }

    enum class ActionType {
        PINCHECK, UNLOCK
    }

    override fun updateBikeNumber(updateCode: String?) {
        // The code must be non-null, because !! throws on null.
        lock?.updateUnlockCode(updateCode!!)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        findViewById<AppCompatButton>(R.id.unlock).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.update).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.pin_status).setOnClickListener(this)
        lock = RepublicLock(bikeData?.macAddress ?: "", this)
        lock?.setLockId(bikeData?.id.toString())
        // Connection is asynchronous, and onLockConnected dismisses the progress dialog when it
        // succeeds.
        lock?.connect()
        findViewById<LoginEditText>(R.id.dicription).findViewById<TextInputEditText>(R.id.input).setOnEditorActionListener(TextView.OnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if(validate())
                    submit(findViewById<LoginEditText>(R.id.bike_no).findViewById<TextInputEditText>(R.id.input).text.toString().toInt(), findViewById<LoginEditText>(R.id.model_txt).text, findViewById<LoginEditText>(R.id.dicription).text,
                            findViewById<LoginEditText>(R.id.mac_txt).text, "republic", lock?.preLockCode ?: "")
            }
            // Returning false leaves the event unconsumed, so the default editor-action handling
            // still runs.
            false
        }
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disconnects the lock so the connection does not outlive the activity.
        lock?.disconnect()
    }


}
