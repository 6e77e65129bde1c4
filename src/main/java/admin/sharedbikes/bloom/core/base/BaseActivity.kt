/*
 * Base for the app's activities, offering status-bar styling, toast and snackbar shortcuts,
 * keyboard hiding, Up-button handling and one loading dialog. The dialog lives in a single field:
 * showProgressDialog reuses it while its inner Dialog exists and otherwise replaces it,
 * dismissProgressDialog clears it, and showInfoDialog shows it and schedules its dismissal after
 * three seconds on the handler. An isBackground flag, set when state is saved or the activity
 * stops and cleared on resume, restore or activity result, makes showProgressDialog do nothing in
 * between.
 */
package admin.sharedbikes.bloom.core.base

import admin.sharedbikes.bloom.core.enum_.BloomAnimations
import admin.sharedbikes.bloom.core.utils.dialog.LoadingDialog
import admin.sharedbikes.bloom.utils.logger.Log
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.annotation.StringRes
import android.support.design.widget.Snackbar
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

abstract class BaseActivity : AppCompatActivity() {
    /**
     * Null when no dialog is tracked; only one LoadingDialog is held at a time.
     */
    private var dialog: LoadingDialog? = null
    private var isBackground: Boolean = false
    /**
     * Handler() binds to the looper of the thread that builds the activity, normally the main
     * thread, so posted dismissals run there.
     */
    protected var handler: Handler = Handler()

    /**
     * API 19–20 use the translucent-status flag; from 21 that flag is cleared again and the bar is
     * made transparent, with the layout extended beneath it. On 23 and up LIGHT_STATUS_BAR is
     * added so the system draws dark status icons.
     */
    protected fun makeStatusBarTranslucent() {
        if (Build.VERSION.SDK_INT in 19..20) {
            setWindowFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, true)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setWindowFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false)
            window.statusBarColor = Color.TRANSPARENT
        }
    }

    /**
     * Replaces the visibility flags without LIGHT_STATUS_BAR, so light icons are drawn; the stable
     * and fullscreen layout flags stay set.
     */
    protected fun setStatusBarThemeLight() {
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    }

    /**
     * Below API 23 this does nothing, as LIGHT_STATUS_BAR is not available there.
     */
    protected fun setStatusBarThemeDark() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }

    /**
     * Read-modify-write of the window attributes: "or" sets the bits, "and" with the inverse
     * clears only them, e.g. flags 0b1010 with bits 0b0010 turned off gives 0b1000.
     */
    private fun setWindowFlag(bits: Int, on: Boolean) {
        val layoutParams = window.attributes
        if (on) {
            layoutParams.flags = layoutParams.flags or bits
        } else {
            layoutParams.flags = layoutParams.flags and bits.inv()
        }
        window.attributes = layoutParams
    }

    protected fun showToast(@StringRes message: Int) {
        showToast(getString(message))
    }

    protected fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    protected fun showSnackBar(view: View, @StringRes message: Int) {
        showSnackBar(view, getString(message))
    }

    /**
     * A null view skips the snackbar; a null message throws at the !! instead.
     */
    protected fun showSnackBar(view: View?, message: String?) {
        if (view == null) {
            return
        }
        val snackbar = Snackbar.make(view, message!!, Snackbar.LENGTH_LONG)
        snackbar.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        isBackground = false
    }

    public override fun onSaveInstanceState(outState: Bundle?) {
        isBackground = true
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        isBackground = false
        super.onRestoreInstanceState(savedInstanceState)
    }

    override fun onResume() {
        isBackground = false
        super.onResume()
    }

    protected fun isAppinBackground(): Boolean {
        return isBackground
    }

    /**
     * Set after super.onStop; from here until onResume, onRestoreInstanceState or
     * onActivityResult, showProgressDialog returns without showing anything.
     */
    override fun onStop() {
        super.onStop()
        isBackground = true
    }

    protected fun showProgressDialog(@StringRes resString: Int) {
        showProgressDialog(getString(resString))
    }

    fun showProgressDialog(title: String) {
        showProgressDialog(title, BloomAnimations.LOADING)
    }

    protected fun showInfoDialog(@StringRes resString: Int) {
        showInfoDialog(getString(resString))
    }

    fun showInfoDialog(title: String) {
        showInfoDialog(title, BloomAnimations.LOADING)
    }

    /**
     * The animation may be null and is passed to showProgressDialog unchanged; the timer is 3000
     * ms.
     */
    fun showInfoDialog(title: String, animation: BloomAnimations?) {
        showProgressDialog(title, animation)
        dismissProgressDialogDelayed(3000)
    }

    /**
     * Skipped while isBackground, since showing a DialogFragment after state is saved can throw
     * IllegalStateException. If the tracked fragment still has a live Dialog, only its text and
     * animation change; otherwise any leftover fragment is dismissed and a new non-cancelable one
     * is shown through the framework fragmentManager.
     */
    fun showProgressDialog(title: String, animationName: BloomAnimations?) {
        if (isBackground)
            return
        if (dialog?.dialog != null) {
            dialog?.updateText(title)
            dialog?.updateAnimation(animationName)
        } else {
            if (dialog != null) {
                dialog?.dismiss()
            }
            dialog = LoadingDialog.newInstance(title, animationName)
            dialog?.isCancelable = false
            dialog?.show(fragmentManager, null)
        }
    }

    /**
     * dismissAllowingStateLoss lets this run after onSaveInstanceState; any exception is only
     * logged, and the field is cleared either way so the next show builds a new dialog.
     */
    fun dismissProgressDialog() {
        Log.v("dismissProgressDialog")
        if (dialog != null) {
            try {
                Log.v("dismissProgressDialog dun")
                dialog?.dismissAllowingStateLoss()
                Log.v("dismissProgressDialog fun")
            } catch (e: Exception) {
                e.printStackTrace()
                Log.v("dismissProgressDialog err" + e.message)
            }
            dialog = null
        }
    }

    /**
     * The posted lambda is not tied to one dialog: when it fires it closes whatever dialog is
     * tracked then, including one shown after this call.
     */
    protected fun dismissProgressDialogDelayed(time: Long) {
        handler.postDelayed({ dismissProgressDialog() }, time)
    }

    /**
     * Only acts when a view has focus, since its window token is needed; otherwise nothing
     * happens.
     */
    protected fun hideKeyboard() {
        val view = currentFocus
        if (view != null) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * Up (home) is handled as Back, but the return value still comes from super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
}
