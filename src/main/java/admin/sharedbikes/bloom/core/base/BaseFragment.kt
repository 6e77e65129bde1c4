/*
 * Fragment counterpart of BaseActivity's toast, snackbar and dialog helpers. Toasts and snackbars
 * use the fragment's own context, but every dialog call is forwarded to the host activity, which
 * must be a BaseActivity. The fragment therefore shares that activity's single loading dialog,
 * including its background check.
 */
package admin.sharedbikes.bloom.core.base

import admin.sharedbikes.bloom.core.enum_.BloomAnimations
import android.os.Handler
import android.support.annotation.StringRes
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.view.View
import android.widget.Toast

abstract class BaseFragment : Fragment() {
    /**
     * Separate from the activity's handler, bound to the looper of the thread that creates the
     * fragment.
     */
    protected var handler: Handler = Handler()

    protected fun showToast(@StringRes message: Int) {
        showToast(getString(message))
    }

    protected fun showToast(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    protected fun showSnackBar(view: View, @StringRes message: Int) {
        showSnackBar(view, getString(message))
    }

    /**
     * A null view skips the snackbar; a null message throws at the !!.
     */
    protected fun showSnackBar(view: View?, message: String?) {
        if (view == null) {
            return
        }
        val snackBar = Snackbar.make(view, message!!, Snackbar.LENGTH_LONG)
        snackBar.show()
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

    protected fun showInfoDialog(title: String) {
        showInfoDialog(title, BloomAnimations.LOADING)
    }

    /**
     * Unlike the activity version, the animation here must be non-null; the dialog closes after
     * 3000 ms.
     */
    fun showInfoDialog(title: String, animation: BloomAnimations) {
        showProgressDialog(title, animation)
        dismissProgressDialogDelayed(3000)
    }

    /**
     * The cast fails if the host is not a BaseActivity or the fragment is detached and activity is
     * null, so call it only while attached.
     */
    protected fun showProgressDialog(title: String, animationName: BloomAnimations) {
        (activity as BaseActivity).showProgressDialog(title, animationName)
    }

    fun dismissProgressDialog() {
        (activity as BaseActivity).dismissProgressDialog()
    }

    /**
     * Posted on this fragment's handler. It dismisses whatever dialog the activity shows when the
     * delay ends, even one opened by another fragment, and even after this fragment has left it.
     */
    protected fun dismissProgressDialogDelayed(time: Long) {
        // Cast before posting, so an unattached fragment fails here at once rather than when the
        // delay ends.
        val host = activity as BaseActivity
        handler.postDelayed({ host.dismissProgressDialog() }, time)
    }
}
