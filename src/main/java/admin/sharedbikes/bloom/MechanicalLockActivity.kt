/*
 * Turns the lock screen from BaseLockActivity into a form for a mechanical lock. onPostCreate
 * hides the unlock, PIN and button-container controls and relabels the MAC field as an unlock
 * code. onCreate pre-fills that field from the bike data. Pressing Update, or Done on the
 * description field, validates the form and calls submit with type "mech". Once the base class
 * reports the lock updated, the screen goes back after a short delay.
 */
package admin.sharedbikes.bloom

import admin.sharedbikes.bloom.core.BaseLockActivity
import admin.sharedbikes.bloom.view.LoginEditText

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.design.widget.TextInputEditText
import android.support.v7.widget.AppCompatButton
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.CardView
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView

import org.jetbrains.anko.backgroundColor

class MechanicalLockActivity : BaseLockActivity(), View.OnClickListener {
    override fun updateBikeId(lockid: Int) {
    }

    override fun updateBikeNumber(updateCode: String?) {

    }

    override fun onLockUpdated() {
        // The back press is posted to the main looper 300 ms later rather than run immediately.
        Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
            override fun run() {
                onBackPressed()
            }
        }, 300)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // The clicked view's id is compared against the Update button's id, so any other
            // view's clicks are ignored.
            findViewById<AppCompatButton>(R.id.update).id -> if (validate()) {
                // The bike number is parsed from the inner input as an Int. Model, description and
                // the unlock code (from the MAC field) are passed as text, and "mech" is passed as
                // the type.
                submit(findViewById<LoginEditText>(R.id.bike_no).findViewById<TextInputEditText>(R.id.input).text.toString().toInt(),
                        findViewById<LoginEditText>(R.id.model_txt).text, findViewById<LoginEditText>(R.id.dicription).text, "", "mech", findViewById<LoginEditText>(R.id.mac_txt).text)
            }
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        findViewById<CardView>(R.id.button_container).visibility = View.GONE
        findViewById<AppCompatButton>(R.id.unlock).visibility = View.GONE
        findViewById<AppCompatButton>(R.id.update).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.pin_status).visibility = View.GONE
        // Done on the description field runs the same validate-and-submit path as the Update
        // button.
        findViewById<LoginEditText>(R.id.dicription).findViewById<TextInputEditText>(R.id.input).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (validate()) {
                        submit(findViewById<LoginEditText>(R.id.bike_no).findViewById<TextInputEditText>(R.id.input).text.toString().toInt(),
                                findViewById<LoginEditText>(R.id.model_txt).text, findViewById<LoginEditText>(R.id.dicription).text, "", "mech", findViewById<LoginEditText>(R.id.mac_txt).text)
                    }
                }
                // Returning false leaves the event unconsumed, so the editor's default Done
                // handling still runs.
                return false
            }

        })
        // The MAC field is reused for the unlock code: it is relabelled, made focusable and
        // clickable, and given a white background and a MAC icon.
        findViewById<LoginEditText>(R.id.mac_txt).findViewById<TextInputEditText>(R.id.input).hint = "Unlock Code"
        findViewById<LoginEditText>(R.id.mac_txt).findViewById<TextInputEditText>(R.id.input).setFocusable(true)
        findViewById<LoginEditText>(R.id.mac_txt).findViewById<TextInputEditText>(R.id.input).isClickable = true
        findViewById<LoginEditText>(R.id.mac_txt).findViewById<TextInputEditText>(R.id.input).backgroundColor = Color.WHITE
        findViewById<LoginEditText>(R.id.mac_txt).findViewById<AppCompatImageView>(R.id.drawableImage).setImageResource(R.drawable.mac_icn)
    }

    enum class ActionType {
        PINCHECK, UNLOCK
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The field is filled from getBikeData()?.unlockCode. If there is no bike data, it is set
        // from null and shows no text.
        findViewById<LoginEditText>(R.id.mac_txt).findViewById<TextInputEditText>(R.id.input).setText(getBikeData()?.unlockCode)
    }

    var action = ActionType.UNLOCK
}
