/*
 * Drives a LinkaLock for one bike from a screen with lock, unlock and update buttons. After
 * creation it builds the lock from the bike data's MAC address and id, then connects. Each Lock or
 * Unlock click stores a connect reason before sending its command. onLockConnected reads that
 * reason to send the command again once the link is up, or only closes the progress dialog after a
 * plain connect. State callbacks from the lock show dialogs and report actions, with isLocking and
 * isUnlocking allowing one dialog per command until LOCKED, UNLOCKED or a connection error clears
 * them. The update button and the description field's Done key both submit the edited bike
 * details.
 */
package admin.sharedbikes.bloom.activity

import admin.sharedbikes.bloom.R
import admin.sharedbikes.bloom.core.BaseLockActivity
import admin.sharedbikes.bloom.core.enum_.BloomAnimations
import admin.sharedbikes.bloom.lock.BloomLock
import admin.sharedbikes.bloom.lock.linka.LinkaLock
import admin.sharedbikes.bloom.utils.logger.Log
import admin.sharedbikes.bloom.view.LoginEditText

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.design.widget.TextInputEditText
import android.support.v7.widget.AppCompatButton
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView

class LinkaLockActivity : BaseLockActivity(), BloomLock.LockCallbacks, View.OnClickListener {

    /**
     * Created in onPostCreate and null before then; every use goes through ?., so calls made
     * earlier do nothing.
     */
    var lock: LinkaLock? = null
    private var isLocking = false
    private var isUnlocking = false

    private val LOCK_CONNECT_REASON_UNLOCK = "reason_unlock"
    private val LOCK_CONNECT_REASON_LOCK = "reason_lock"
    private val LOCK_CONNECT_REASON_CONNECT = "reason_connect"
    /**
     * onLockConnected switches on this value, so each click assigns it before calling lock() or
     * unlock(). It starts as the connect reason, so the first connect only closes the dialog.
     */
    private var LOCK_CONNECT_REASON = LOCK_CONNECT_REASON_CONNECT

    private var needToShowLockNotFoundErrorFromQR = true

    override fun updateBikeNumber(updateCode: String?) {

    }

    override fun onClick(v: View?) {
        val id = v?.id
        // A null view gives a null id, which matches no button id, so nothing happens.
        if (id == findViewById<AppCompatButton>(R.id.unlock).id) {
            showProgressDialog("Connecting")
            LOCK_CONNECT_REASON = LOCK_CONNECT_REASON_UNLOCK
            lock?.unlock()
        } else if (id == findViewById<AppCompatButton>(R.id.update).id) {
            if (validate())
                // The bike number text is parsed with toInt only after validate() returns true;
                // the last two arguments are fixed to "linka" and an empty string.
                submit(findViewById<LoginEditText>(R.id.bike_no).findViewById<TextInputEditText>(R.id.input).text.toString().toInt(),
                        findViewById<LoginEditText>(R.id.model_txt).text,
                        findViewById<LoginEditText>(R.id.dicription).text,
                        findViewById<LoginEditText>(R.id.mac_txt).text, "linka", "")
        } else if (id == findViewById<AppCompatButton>(R.id.pin_status).id) {
            showProgressDialog("Connecting")
            LOCK_CONNECT_REASON = LOCK_CONNECT_REASON_LOCK
            lock?.lock()
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        findViewById<AppCompatButton>(R.id.unlock).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.update).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.pin_status).setOnClickListener(this)
        // Without bike data the address is empty, and the id becomes the text "null" because
        // toString is called on a null Int.
        lock = LinkaLock(getBikeData()?.macAddress ?: "", this)
        lock?.lockId = getBikeData()?.id.toString()
        // Reset to connect so that the callback from this first connect only dismisses the dialog
        // and sends no command.
        LOCK_CONNECT_REASON = LOCK_CONNECT_REASON_CONNECT

        lock?.connect()
        findViewById<AppCompatButton>(R.id.pin_status).setText("Lock")

        findViewById<LoginEditText>(R.id.dicription).findViewById<TextInputEditText>(R.id.input).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_DONE && validate()) {
                    submit(findViewById<LoginEditText>(R.id.bike_no).findViewById<TextInputEditText>(R.id.input).text.toString().toInt(),
                            findViewById<LoginEditText>(R.id.model_txt).text,
                            findViewById<LoginEditText>(R.id.dicription).text,
                            findViewById<LoginEditText>(R.id.mac_txt).text, "linka", "")
                }
                // Returning false leaves the editor's own Done handling in place after the submit.
                return false
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        lock?.disconnect()
    }

    override fun onLockConnected() {
        Log.v("Lock connected")
        needToShowLockNotFoundErrorFromQR = false
        // For example, after a tap on Lock the reason is LOCK, so once connected this shows the
        // locking dialog and sends lock(). After onPostCreate the reason is CONNECT, so only the
        // dialog closes.
        when (LOCK_CONNECT_REASON) {
            LOCK_CONNECT_REASON_LOCK -> {
                showLockingDialog()
                lock?.lock()
            }
            LOCK_CONNECT_REASON_UNLOCK -> {
                showUnlockingDialog()
                lock?.unlock()
            }
            else -> dismissProgressDialog()
        }
    }

    override fun onLockDisconnected() {
        Log.v("Lock disconnected")
    }

    override fun onLockStateChanged(state: BloomLock.LockCallbacks.LockState) {
        Log.v("Lock status changed" + state.toString())
        // LOCKING and UNLOCKING show a dialog and report the call. LOCKED and UNLOCKED clear both
        // flags, close the dialog and report the result. Any other state is ignored.
        when (state) {
            BloomLock.LockCallbacks.LockState.LOCKING -> {
                showLockingDialog()
                reportAction(ACTION_LOCK_CALLED, lock?.lockId)
            }
            BloomLock.LockCallbacks.LockState.UNLOCKING -> {
                showUnlockingDialog()
                reportAction(ACTION_UNLOCK_CALLED, lock?.lockId)
            }
            BloomLock.LockCallbacks.LockState.LOCKED -> {
                isLocking = false
                isUnlocking = false
                dismissProgressDialog()
                reportAction(ACTION_LOCKED, lock?.lockId)
            }
            BloomLock.LockCallbacks.LockState.UNLOCKED -> {
                isLocking = false
                isUnlocking = false
                dismissProgressDialog()
                reportAction(ACTION_UNLOCKED, lock?.lockId)
            }
            else -> {
            }
        }
    }

    private fun showUnlockingDialog() {
        // Skips the call while an unlock dialog is already showing; LOCKED, UNLOCKED or a
        // connection error clears the flag.
        if (isUnlocking) {
            return
        }
        isUnlocking = true
        showProgressDialog("Unlocking", lock?.unlockingAnimation)
    }

    private fun showLockingDialog() {
        // Uses the same one-dialog guard as the unlock path, but with isLocking.
        if (isLocking) {
            return
        }
        isLocking = true
        showProgressDialog("Locking", lock?.lockingAnimation)
    }

    override fun onLockConnectionError(error: BloomLock.Exceptions) {
        Log.v("Lock connection error" + error.toString())
        // The failed command ends here, so the next one shows its dialog again.
        isLocking = false
        isUnlocking = false
        dismissProgressDialog()
        // The error enum's name is used as the dialog message.
        showInfoDialog(error.name, BloomAnimations.TRY_AGAIN)
    }

    override fun updateBikeId(lockid: Int) {
        // Replaces the id taken from the bike data in onPostCreate, so later reportAction calls
        // carry the new id.
        lock?.lockId = lockid.toString()
    }

    override fun onLockUpdated() {
        // Leaves the screen 300 ms after the update, posted on the main looper.
        Handler(Looper.getMainLooper()).postDelayed({
            onBackPressed()
        }, 300)
    }
}
