// Stands in for kotlin-android-extensions' synthetic views of layout bloom_dialog_with_anim, looked up in a View
package kotlinx.android.synthetic.main.bloom_dialog_with_anim.view

import admin.sharedbikes.bloom.R
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView

val View.animation_view: LottieAnimationView get() = findViewById(R.id.animation_view)
val View.buttonExit: Button get() = findViewById(R.id.buttonExit)
val View.loadingText: TextView get() = findViewById(R.id.loadingText)
