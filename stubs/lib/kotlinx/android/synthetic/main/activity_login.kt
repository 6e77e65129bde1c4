// Stands in for kotlin-android-extensions' synthetic views of layout activity_login
package kotlinx.android.synthetic.main.activity_login

import admin.sharedbikes.bloom.R
import admin.sharedbikes.bloom.view.LoginEditText
import android.app.Activity
import android.widget.Button
import com.facebook.drawee.view.SimpleDraweeView

/**
 * Looked up anew on each access; the plugin caches found views per activity.
 */
val Activity.userName: LoginEditText get() = findViewById(R.id.userName)
val Activity.password: LoginEditText get() = findViewById(R.id.password)
val Activity.loginButton: Button get() = findViewById(R.id.loginButton)
val Activity.bgImage: SimpleDraweeView get() = findViewById(R.id.bgImage)
