/*
 * Shows a full-screen dialog fragment with a transparent background, an animation and a line of
 * text, all set from fragment arguments. The companion factories put the text and the animation's
 * enum name in a Bundle, and onCreate reads them back. onCreateView inflates the layout once and
 * keeps it, and onViewCreated sets the animation, its speed and looping, and the exit button.
 * updateText and updateAnimation work on the current view, so they need the view to exist: after
 * onCreateView has run and before the view is destroyed.
 */
package admin.sharedbikes.bloom.core.utils.dialog

import admin.sharedbikes.bloom.R
import admin.sharedbikes.bloom.core.enum_.BloomAnimations
import admin.sharedbikes.bloom.utils.logger.Log
import android.app.DialogFragment
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import kotlinx.android.synthetic.main.bloom_dialog_with_anim.view.*

class LoadingDialog : DialogFragment() {

    // The view is inflated only once and returned again on later onCreateView calls, so a
    // recreated view is the same instance.
    private var contentView: View? = null
    private val TAG = "FullScreenDialog"
    private var text = ""
    private var animation = BloomAnimations.DEFAULT

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // "Loading ..." is used only when the key is missing. The factories always set the
            // text, but getInstance and the one-argument newInstance never set the animation, so
            // it stays DEFAULT.
            text = arguments!!.getString(ARG_LOADING_TEXT, "Loading ...")
            // valueOf throws IllegalArgumentException if the stored name matches no constant; the
            // factories store only real enum names.
            animation = BloomAnimations.valueOf(arguments!!.getString(ARG_LOADING_ANIMATION, BloomAnimations.DEFAULT.name))
        }
    }

    override fun onStart() {
        super.onStart()
        if (dialog != null) {
            // This runs in onStart because the dialog's window exists by then. MATCH_PARENT makes
            // the dialog fill the screen, and the alpha-0 background leaves only the layout's own
            // content visible.
            dialog!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.argb(0, 0, 0, 0)))
        }
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.v("animation ${animation.value}")
        this.view!!.animation_view.setAnimation(animation.value)
        // Only QR_HINT gets a wrap-height, full-width animation and a visible exit button that
        // dismisses the dialog; every other animation hides the button.
        if(animation == BloomAnimations.QR_HINT){
            this.view!!.animation_view.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            this.view!!.animation_view.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            this.view!!.buttonExit.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    this@LoadingDialog.dismiss()
                }

            })
        }
        this.view!!.buttonExit.visibility = (if(animation == BloomAnimations.QR_HINT) View.VISIBLE else View.GONE)
        // DONE plays once at half speed, for example 0.5f with loop(false); every other animation
        // loops at speed 1f.
        this.view!!.animation_view.speed = (if(animation == BloomAnimations.DONE) 0.5f else 1f)
        this.view!!.animation_view.loop(!(animation == BloomAnimations.DONE))
        this.view!!.animation_view.playAnimation()
        this.view!!.loadingText.text = text
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (contentView == null) {
            contentView = activity!!.layoutInflater.inflate(R.layout.bloom_dialog_with_anim, container, false)

        }
        return contentView
    }

    fun updateText(title: String){
        view!!.loadingText.text = title
    }

    fun updateAnimation(animation: BloomAnimations?){
        if(animation == BloomAnimations.QR_HINT){
            view!!.animation_view.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            view!!.animation_view.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            view!!.buttonExit.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    this@LoadingDialog.dismiss()
                }

            })
        }
        view!!.buttonExit.visibility = (if(animation == BloomAnimations.QR_HINT) View.VISIBLE else View.GONE)
        // A null animation plays DEFAULT's asset, and because null is not DONE it loops at speed
        // 1f.
        view!!.animation_view.setAnimation(animation?.value ?: BloomAnimations.DEFAULT.value)
        view!!.animation_view.speed = (if(animation == BloomAnimations.DONE) 0.5f else 1f)
        view!!.animation_view.loop(!(animation == BloomAnimations.DONE))
        view!!.animation_view.playAnimation()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // An exception from the superclass's onActivityCreated is logged and printed instead of
        // being thrown onward.
        try {
            super.onActivityCreated(savedInstanceState)
        } catch (e: Exception) {
            Log.v("errror in doalod " + e)
            e.printStackTrace()
        }

    }

    companion object {
        private const val ARG_LOADING_TEXT = "BloomDialog.ARG_LOADING_TEXT"
        private const val ARG_LOADING_ANIMATION = "BloomDialog.ARG_LOADING_ANIMATION"
        fun getInstance(): LoadingDialog = newInstance("Loading...")

        fun newInstance(loadingText: String): LoadingDialog {
            val loadingDialog = LoadingDialog()
            val args = Bundle()
            args.putString(ARG_LOADING_TEXT, loadingText)
            loadingDialog.arguments = args
            return loadingDialog
        }

        fun newInstance(loadingText: String, animation: BloomAnimations?): LoadingDialog {
            val loadingDialog = LoadingDialog()
            val args = Bundle()
            args.putString(ARG_LOADING_TEXT, loadingText)
            args.putString(ARG_LOADING_ANIMATION, animation?.name ?: BloomAnimations.DEFAULT.name)
            loadingDialog.arguments = args
            return loadingDialog
        }
    }
}
