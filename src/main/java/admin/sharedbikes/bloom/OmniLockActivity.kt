package admin.sharedbikes.bloom

import admin.sharedbikes.bloom.core.BaseLockActivity
import admin.sharedbikes.bloom.core.enum_.BloomAnimations
import admin.sharedbikes.bloom.lock.BloomLock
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

/**
 * Connects to one lock taken from bikeData and lets the user unlock it or update its bike details.
 */
class OmniLockActivity : BaseLockActivity(), BloomLock.LockCallbacks, View.OnClickListener {


    /**
     * Records which button started the current lock operation, so an UNLOCKED report only shows
     * the dialog after an unlock request.
     */
    var actionType: ActionType = ActionType.UNLOCK

    var lock: OmniLock? = null


    /*
     *  On Post created.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)


        /*
         * Click event registration to button.
         */
        findViewById<AppCompatButton>(R.id.unlock).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.update).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.pin_status).setOnClickListener(this)

        /*
         * Initialised omni lock with incoming lock mac
         */
        lock = OmniLock(bikeData?.macAddress ?: "", this)
        // If bikeData is null, this id becomes the text "null".
        lock?.setLockId(bikeData?.id.toString())
        lock?.connect()
        // Dismissed in onLockConnected or onLockConnectionError.
        showProgressDialog("Connecting")


        findViewById<AppCompatButton>(R.id.pin_status).visibility = View.GONE

        /*
         * Key event to listen on ime done button of description edittext
         */
        findViewById<LoginEditText>(R.id.dicription).findViewById<TextInputEditText>(R.id.input).setOnEditorActionListener { textView, actionId, keyEvent ->

            // If action is ime done and the input is valid.
            if (actionId == EditorInfo.IME_ACTION_DONE && validate()) {

                // Submitting bike data
                submit(findViewById<LoginEditText>(R.id.bike_no).findViewById<TextInputEditText>(R.id.input).text.toString().toInt(), findViewById<LoginEditText>(R.id.model_txt).text, findViewById<LoginEditText>(R.id.dicription).text, findViewById<LoginEditText>(R.id.mac_txt).text, "omni", "")
            }
            // Returning false leaves the action unconsumed, so the keyboard still does its default
            // done handling.
            false
        }


    }


    /*
     * Click event implementation
     */
    override fun onClick(v: View?) {

        // Matches the view id against each button's id; views other than these three are ignored.
        when (v?.id) {
            /*
             * Unlock button click.
             */
            findViewById<AppCompatButton>(R.id.unlock).id -> {
                // unlocking the lock
                actionType = ActionType.UNLOCK
                showProgressDialog("Connecting")
                lock?.unlock()

            }
            /*
             * Update button click
             */
            findViewById<AppCompatButton>(R.id.update).id -> {
                if (validate())
                    // toInt throws on text that is not an integer. It is only reached after
                    // validate() passes.
                    submit(findViewById<LoginEditText>(R.id.bike_no).findViewById<TextInputEditText>(R.id.input).text.toString().toInt(), findViewById<LoginEditText>(R.id.model_txt).text, findViewById<LoginEditText>(R.id.dicription).text, findViewById<LoginEditText>(R.id.mac_txt).text, "omni", "")
            }
            /*
             * Pin status click.
             */
            findViewById<AppCompatButton>(R.id.pin_status).id -> {
                actionType = ActionType.PINCHECK
                showProgressDialog("Connecting")
                lock?.getLockState()
            }
        }
    }


    /*
    * on lock connect callback(this will call after connection)
    */
    override fun onLockConnected() {
        // Lock callbacks may arrive off the main thread, so the dialog is dismissed and the button
        // enabled on the UI thread.
        runOnUiThread {
            dismissProgressDialog()
            findViewById<AppCompatButton>(R.id.unlock).apply { isEnabled = true }
        }
    }


    /*
     * on lock disconnect callback
     */
    override fun onLockDisconnected() {
        runOnUiThread { findViewById<AppCompatButton>(R.id.unlock).apply { isEnabled = false } }
        Log.v("Lock disconnected")
    }


    /*
     * Lock status update callback (this will call while unlock)
     */
    override fun onLockStateChanged(state: BloomLock.LockCallbacks.LockState) {

        Log.v("Lock status changed" + state.toString())

        // Dialogs must be shown from the UI thread.
        runOnUiThread {

            when (state) {

                BloomLock.LockCallbacks.LockState.CONNECTING -> {
                    showProgressDialog("Connecting")
                }
                BloomLock.LockCallbacks.LockState.UNLOCKING -> {
                    showProgressDialog("Unlocking")
                }
                BloomLock.LockCallbacks.LockState.UNLOCKED -> {
                    if (actionType == ActionType.UNLOCK) {
                        // Reset so a repeated UNLOCKED report does not show the dialog again.
                        this.actionType = ActionType.UNKNOWN
                        showInfoDialog("Unlocked", lock?.getUnlockedAnimation())

                    }
                }

                BloomLock.LockCallbacks.LockState.NUMBER_UPDATED -> {
                    // Waits 300 ms, then leaves the screen after the number update.
                    Handler(Looper.getMainLooper()).postDelayed({ onBackPressed() }, 300)

                }
                else -> {}
            }
        }
    }


    /*
     * Lock connection error callback
     */
    override fun onLockConnectionError(error: BloomLock.Exceptions) {
        Log.v("Lock connection error" + error.toString())
        // Drops the connection before reporting. The enum name is used as the dialog text.
        lock?.disconnect()
        runOnUiThread {
            dismissProgressDialog()

            showInfoDialog(error.name, BloomAnimations.TRY_AGAIN)
        }
    }


    /*
     * Bike number update callback.
     */
    override fun updateBikeNumber(updateCode: String?) {
        runOnUiThread(
                object : Runnable {
                    override fun run() {
                        // updateCode is not used; a bike number update simply returns to the
                        // previous screen.
                        onBackPressed()
                    }
                })
    }


    /*
     * Set bike id.
     */
    override fun updateBikeId(lockid: Int) {
        // Replaces the id set from bikeData with the one reported here.
        lock?.setLockId(lockid.toString())
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the lock connection when the screen goes away.
        lock?.disconnect()
    }

    /*
     * Update call back.
     */
    override fun onLockUpdated() {
        Handler(Looper.getMainLooper()).postDelayed({ onBackPressed() }, 300)
    }

    /*
     * Action type. Tells apart the purpose of a connection (unlock, pin check).
     */
    enum class ActionType {
        PINCHECK, UNLOCK, UNKNOWN
    }
}
