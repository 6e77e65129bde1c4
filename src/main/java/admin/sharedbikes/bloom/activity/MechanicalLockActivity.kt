/*
 * Edits a mechanical lock on the shared lock layout, hiding the button container and the unlock
 * and pin status buttons. The field used elsewhere for the MAC address is relabeled "Unlock Code",
 * made editable and filled with the bike's unlock code. The update button and the Done key on the
 * description field both validate and then submit the bike number, model, description and code
 * with the type "mech". When the base class reports the update, the screen goes back after 300 ms.
 */
package admin.sharedbikes.bloom.activity

import admin.sharedbikes.bloom.R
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

class MechanicalLockActivity : BaseLockActivity(), View.OnClickListener {

    enum class ActionType{
        PINCHECK, UNLOCK
    }
    var action=ActionType.UNLOCK

    override fun updateBikeId(lockid: Int) {

    }

    override fun updateBikeNumber(updateCode: String?) {

    }

    override fun onLockUpdated() {
       // Posts the back press to the main looper with a 300 ms delay, so it runs on the UI thread
       // after the callback returns.
       Handler(Looper.getMainLooper()).postDelayed({onBackPressed()},300)

    }

    override fun onClick(v: View?) {
        val id = v?.id
        if (id == findViewById<AppCompatButton>(R.id.update).id && validate()) {
            // The bike number text is parsed with toInt, which throws on text that is not an
            // integer such as "12a".
            submit(findViewById<LoginEditText>(R.id.bike_no).findViewById<TextInputEditText>(R.id.input).text.toString().toInt(),
                findViewById<LoginEditText>(R.id.model_txt).text,
                findViewById<LoginEditText>(R.id.dicription).text, "", "mech",
                findViewById<LoginEditText>(R.id.mac_txt).text)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fills the code field from the bike data's unlock code; when getBikeData() returns null
        // the text is set to null.
        findViewById<LoginEditText>(R.id.mac_txt).findViewById<TextInputEditText>(R.id.input).setText(getBikeData()?.unlockCode)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        findViewById<CardView>(R.id.button_container).visibility =  View.GONE
        findViewById<AppCompatButton>(R.id.unlock).visibility =  View.GONE
        findViewById<AppCompatButton>(R.id.update).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.pin_status).visibility =  View.GONE
        findViewById<LoginEditText>(R.id.dicription).findViewById<TextInputEditText>(R.id.input).setOnEditorActionListener(object: TextView.OnEditorActionListener{
            override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_DONE && validate()) {
                    submit(findViewById<LoginEditText>(R.id.bike_no).findViewById<TextInputEditText>(R.id.input).text.toString().toInt(),
                        findViewById<LoginEditText>(R.id.model_txt).text,
                        findViewById<LoginEditText>(R.id.dicription).text, "", "mech",
                        findViewById<LoginEditText>(R.id.mac_txt).text)
                    // Returns false even after submitting, so the keyboard's default Done handling
                    // still runs.
                    return false
                }
                return false
            }
        })
        findViewById<LoginEditText>(R.id.mac_txt).findViewById<TextInputEditText>(R.id.input).hint="Unlock Code"
        // Makes the field accept focus and taps and gives it a white background so the unlock code
        // can be typed in.
        findViewById<LoginEditText>(R.id.mac_txt).findViewById<TextInputEditText>(R.id.input).isFocusable = true
        findViewById<LoginEditText>(R.id.mac_txt).findViewById<TextInputEditText>(R.id.input).isClickable = true
        findViewById<LoginEditText>(R.id.mac_txt).findViewById<TextInputEditText>(R.id.input).setBackgroundColor(Color.WHITE)
        findViewById<LoginEditText>(R.id.mac_txt).findViewById<AppCompatImageView>(R.id.drawableImage).setImageResource(R.drawable.mac_icn)

    }
}
