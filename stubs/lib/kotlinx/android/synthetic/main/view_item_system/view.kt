// Stands in for kotlin-android-extensions' synthetic views of layout view_item_system, looked up in a View
package kotlinx.android.synthetic.main.view_item_system.view

import admin.sharedbikes.bloom.R
import android.view.View
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView

val View.systemName: TextView get() = findViewById(R.id.systemName)
val View.systemImage: SimpleDraweeView get() = findViewById(R.id.systemImage)
