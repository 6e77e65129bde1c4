/*
 * Runs a screen for a top lock that can be opened or edited. It builds a TopLock from the bike's
 * MAC address and connects at once. Button taps start an unlock or a state query, or submit the
 * edited bike details. The lock's callbacks then drive progress dialogs, info dialogs and action
 * reports. actionType is written by onClick and read in onLockStateChanged, so it must be set
 * before each lock call. onDestroy ends the lock's life with the screen.
 */
package admin.sharedbikes.bloom.activity

import admin.sharedbikes.bloom.R
import admin.sharedbikes.bloom.core.BaseLockActivity
import admin.sharedbikes.bloom.core.enum_.BloomAnimations
import admin.sharedbikes.bloom.lock.BloomLock
import admin.sharedbikes.bloom.lock.top.TopLock
import admin.sharedbikes.bloom.utils.logger.Log
import admin.sharedbikes.bloom.view.LoginEditText

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.design.widget.TextInputEditText
import android.support.v7.widget.AppCompatButton
import android.view.View
import android.view.inputmethod.EditorInfo

class TopLockActivity : BaseLockActivity(), BloomLock.LockCallbacks, View.OnClickListener {
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        findViewById<AppCompatButton>(R.id.unlock).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.update).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.pin_status).setOnClickListener(this)

        // A missing bikeData or MAC falls back to an empty address rather than failing here.
        lock = TopLock(bikeData?.macAddress ?: "", this)
        lock?.lockId = bikeData?.id.toString()
        // The connect starts at once, and onLockConnected later closes whatever progress dialog is
        // showing.
        lock?.connect()

        // The pin_status button keeps its listener but is hidden, so the PINCHECK branch cannot be
        // reached by a tap.
        findViewById<AppCompatButton>(R.id.pin_status).visibility = View.GONE

        findViewById<LoginEditText>(R.id.dicription).findViewById<TextInputEditText>(R.id.input).setOnEditorActionListener { textView, actionId, keyEvent ->
            if(actionId == EditorInfo.IME_ACTION_DONE)
                if(validate())
                    // A lock opened from the server list has no device name and sends an empty
                    // string.
                    submit(findViewById<LoginEditText>(R.id.bike_no).findViewById<TextInputEditText>(R.id.input).text.toString().toInt(), findViewById<LoginEditText>(R.id.model_txt).text, findViewById<LoginEditText>(R.id.dicription).text, findViewById<LoginEditText>(R.id.mac_txt).text, "top", bikeData?.deviceBtName?.take(10) ?: "")
            // Returning false leaves the editor action unconsumed, so the keyboard's default Done
            // handling still runs.
            false
        }
    }

    var lock: TopLock? = null

    /**
     * Defaults to UNLOCK, so an UNLOCKED state that arrives before any tap is still treated as an
     * unlock.
     */
    var actionType = ActionType.UNLOCK

    override fun onClick(v: View?) {
        when(v?.id){
            // The when branches compare the tapped view's id against ids looked up again on each
            // click.
            findViewById<AppCompatButton>(R.id.unlock).id -> {
                actionType = ActionType.UNLOCK
                showProgressDialog("Connecting")
                lock?.unlock()
            }

            findViewById<AppCompatButton>(R.id.update).id -> {
                if(validate())
                    submit(findViewById<LoginEditText>(R.id.bike_no).findViewById<TextInputEditText>(R.id.input).text.toString().toInt(), findViewById<LoginEditText>(R.id.model_txt).text, findViewById<LoginEditText>(R.id.dicription).text, findViewById<LoginEditText>(R.id.mac_txt).text, "top", bikeData?.deviceBtName?.take(10) ?: "")
            }

            findViewById<AppCompatButton>(R.id.pin_status).id -> {
                // With PINCHECK set, a later UNLOCKED state shows no dialog and reports nothing.
                actionType = ActionType.PINCHECK
                showProgressDialog("Connecting")
                lock?.getLockState()
            }
        }
    }

    enum class ActionType  {PINCHECK, UNLOCK}

    override fun onLockConnected() {
        // Lock callbacks post their UI work through runOnUiThread, so dialogs are touched only on
        // the main thread.
        runOnUiThread {
            dismissProgressDialog()
        }
    }

    override fun onLockDisconnected() {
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
                    reportAction(ACTION_UNLOCK_CALLED, lock?.lockId)
                }

                BloomLock.LockCallbacks.LockState.UNLOCKED -> {
                    // The check skips the dialog and report when the state came from a pin check
                    // rather than an unlock request.
                    if(actionType == ActionType.UNLOCK) {
                        showInfoDialog("Unlocked", lock?.unlockedAnimation)
                        reportAction(ACTION_UNLOCKED, lock?.lockId)
                    }
                }

                BloomLock.LockCallbacks.LockState.LOCKED -> {
                    dismissProgressDialog()
                    reportAction(ACTION_LOCKED, lock?.lockId)
                }

                BloomLock.LockCallbacks.LockState.NUMBER_UPDATED -> {
                    // Waits 300 ms on the main looper before leaving the screen after the number
                    // update.
                    Handler(Looper.getMainLooper()).postDelayed({
                        onBackPressed()
                    }, 300)
                }

                else -> {}
            }
        }
    }

    override fun onLockConnectionError(error: BloomLock.Exceptions) {
        Log.v("Lock connection error" + error.toString())
        // destroy() at onDestroy ends a pending connect with an error; a screen that is gone shows nothing.
        if (isDestroyed) return
        // Disconnects before showing the error, so a retry starts from a fresh connection.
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
        // Later reportAction calls use this new id instead of the one taken from bikeData.
        lock?.lockId = lockid.toString()
    }

    override fun onDestroy() {
        super.onDestroy()
        lock?.destroy()
    }

    override fun onLockUpdated() {
        // Posts to the main looper, so onBackPressed runs on the UI thread after the same 300 ms
        // delay used for NUMBER_UPDATED.
        Handler(Looper.getMainLooper()).postDelayed({
            onBackPressed()
        }, 300)
    }
}
