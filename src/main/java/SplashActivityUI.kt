/*
 * Builds a splash screen layout in code with Anko: a full-screen frame coloured with the dark
 * primary colour holds a background image, a logo, and a one-shot Lottie animation. The two
 * extension builders let the DSL create Fresco and Lottie views the same way Anko's own builders
 * do. Children are added in order, so each later child draws over the earlier ones.
 */
import admin.sharedbikes.bloom.R
import admin.sharedbikes.bloom.core.base.BaseActivity
import admin.sharedbikes.bloom.core.enum_.BloomAnimations

import android.view.Gravity
import android.view.View
import android.view.ViewManager
import android.widget.ImageView

import com.airbnb.lottie.LottieAnimationView
import com.facebook.drawee.view.SimpleDraweeView

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.internals.AnkoInternals

class SplashActivityUI : AnkoComponent<BaseActivity> {

    // Anko DSL builder: creates the view in the themed context, configures it and adds it to the parent
    inline fun ViewManager.lottieAnimationView(theme: Int = 0, init: LottieAnimationView.() -> Unit): LottieAnimationView {
        // A theme of 0 keeps the parent's context; any other value wraps it so the new view is
        // created with that theme.
        val context = AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), theme)
        val view = LottieAnimationView(context)
        // The configuration block runs before the view is attached, so its settings are in place
        // when the parent adds it.
        view.init()
        AnkoInternals.addView(this, view)
        return view
    }

    inline fun ViewManager.simpleDraweeView(theme: Int = 0, init: SimpleDraweeView.() -> Unit): SimpleDraweeView {
        val context = AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), theme)
        val view = SimpleDraweeView(context)
        view.init()
        AnkoInternals.addView(this, view)
        return view
    }

    /**
     * Fixed integer ids let the image and animation be found later by id, so the two values must
     * stay distinct within this layout.
     */
    private object Ids {
        const val animation_view = 1
        const val splashImage = 2
    }

    override fun createView(ui: AnkoContext<BaseActivity>) = with(ui) {
        frameLayout {
            backgroundResource = R.color.colorPrimaryDark
            simpleDraweeView {
                id = Ids.splashImage
                scaleType = ImageView.ScaleType.CENTER
            }.lparams {
                width = matchParent
                height = matchParent
            }
            imageView {
                scaleType = ImageView.ScaleType.CENTER
                imageResource = R.drawable.republic_logo
            }.lparams {
                width = wrapContent
                height = dip(50)
                // Pins the 50dp-tall logo to the bottom edge, centred horizontally.
                gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            }

            lottieAnimationView {
                id = Ids.animation_view
                visibility = View.VISIBLE
                playAnimation()
                setAnimation(BloomAnimations.DEFAULT.value)
                // The animation plays once and then holds instead of repeating.
                loop(false)

            }.lparams {
                width = dip(225)
                height = dip(225)
            }
        }
    }
}
