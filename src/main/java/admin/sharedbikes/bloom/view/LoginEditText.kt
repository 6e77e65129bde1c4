/*
 * A card-styled text field with a leading icon that grows wider, rises higher and recolours its
 * icon while its inner input has focus. The init block inflates the layout, applies the email
 * setup and, after a 200 ms delay, registers the view as the input's focus listener and syncs the
 * look to the current focus. Every focus change goes through setViewSelected, which sets the icon
 * colours and starts two ValueAnimators, one for elevation and one for width. configureForPassword
 * can replace the email setup later, and text and setMaxCharacterLength read and limit the same
 * inner input.
 */
package admin.sharedbikes.bloom.view

import admin.sharedbikes.bloom.R
import admin.sharedbikes.bloom.core.utils.DimenUtil
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Handler
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.support.v4.app.ActivityCompat
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.CardView
import android.text.InputFilter
import android.text.InputType
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View

/**
 * Wrapper around [TextInputLayout] that shows a drawable image to the left
 */
class LoginEditText @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : CardView(context, attrs, defStyleAttr), View.OnFocusChangeListener {

    /**
     * Extra width added while focused, converted from dp to pixels once at construction.
     */
    private val animationWidth = DimenUtil.dpToPx(15)
    private val animationDuration = 200

    private val drawableSelectedColor = Color.parseColor("#141631")
    private val drawableNormalColor = Color.parseColor("#a0a0a0")

    private val drawableSelectedBGColor : Int = ActivityCompat.getColor(context,R.color.green)
    private val drawableNormalBGColor : Int = Color.WHITE



    init {

        LayoutInflater.from(context).inflate(R.layout.view_edittext_with_shadow_and_drawable, this)
        this.configureForEmail()
        this.cardElevation = 15f
        this.radius = DimenUtil.dpToPx(5).toFloat()
        // The first setViewSelected runs 200 ms after construction rather than inside init, so the
        // width it records as normalWidth is not the zero of a view that has not been measured
        // yet.
        Handler().postDelayed({
            findViewById<TextInputEditText>(R.id.input).setOnFocusChangeListener(this@LoginEditText)
            setViewSelected(this.findViewById<TextInputEditText>(R.id.input).hasFocus())

        }, 200);
    }

    /**
     * Unfocused width taken from the first non-zero width seen; zero means it has not been
     * captured yet.
     */
    private var normalWidth: Int = 0

    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        setViewSelected(hasFocus)
    }

    /**
     * Makes sure this view is configured for an username (email)
     */
    fun configureForEmail() {
        this.findViewById<TextInputEditText>(R.id.input).inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        this.findViewById<TextInputEditText>(R.id.input).hint = context.getString(R.string.email)
        this.findViewById<AppCompatImageView>(R.id.drawableImage).setImageResource(R.drawable.ic_user_name)
    }

    /**
     * Makes sure this view is configured for a password
     */
    fun configureForPassword() {
        this.findViewById<TextInputEditText>(R.id.input).inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD

        this.findViewById<TextInputEditText>(R.id.input).hint = context.getString(R.string.password)
        this.findViewById<AppCompatImageView>(R.id.drawableImage).setImageResource(R.drawable.ic_password)
        this.findViewById<TextInputLayout>(R.id.textInputLayout).isPasswordVisibilityToggleEnabled = true
    }

    private fun setViewSelected(isSelected: Boolean) {
        // If the view still has zero width here, normalWidth stays 0 and the next call tries
        // again.
        if (normalWidth == 0) {
            normalWidth = this.width
        }
        findViewById<AppCompatImageView>(R.id.drawableImage).setBackgroundColor(if (isSelected) drawableSelectedBGColor else drawableNormalBGColor)
        animateElevation(if (isSelected) 25f else 15f)
        // For example, with normalWidth 300 px and animationWidth 45 px, focus animates to 345 and
        // losing focus animates back to 300.
        animateWidth(normalWidth + (if (isSelected) animationWidth else 0))

        findViewById<AppCompatImageView>(R.id.drawableImage)
                .setColorFilter(if (isSelected) drawableSelectedColor else drawableNormalColor, PorterDuff.Mode.MULTIPLY)

    }

    private fun animateElevation(toElevation: Float) {
        // Starts from the current elevation, so a focus change during a running animation
        // continues from wherever the card is now.
        val valueAnimator = ValueAnimator.ofFloat(this.cardElevation, toElevation)
        valueAnimator.addUpdateListener(ValueAnimator.AnimatorUpdateListener { animator ->
            this@LoginEditText.cardElevation = animator.animatedValue as Float
            this@LoginEditText.requestLayout()
        })
        valueAnimator.duration = animationDuration.toLong()
        valueAnimator.start()

    }

    private fun animateWidth(endWidth: Int) {
        // Each frame writes the animated value into layoutParams.width, and requestLayout makes
        // the parent apply it.
        val valueAnimator = ValueAnimator.ofInt(this.width, endWidth)
        valueAnimator.addUpdateListener { animator ->
            val layoutParams = layoutParams
            layoutParams.width = animator.animatedValue as Int

            this@LoginEditText.requestLayout()
        }
        valueAnimator.duration = animationDuration.toLong()
        valueAnimator.start()
    }

    val text: String get() = this.findViewById<TextInputEditText>(R.id.input).text.toString()

    fun setMaxCharacterLength(length: Int) {
        // Replaces any existing input filters with this single length limit.
        this.findViewById<TextInputEditText>(R.id.input).filters = kotlin.arrayOf(InputFilter.LengthFilter(length))
    }

}
