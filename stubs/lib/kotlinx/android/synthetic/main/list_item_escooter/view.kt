// Stands in for kotlin-android-extensions' synthetic views of layout list_item_escooter, looked up in a View
package kotlinx.android.synthetic.main.list_item_escooter.view

import admin.sharedbikes.bloom.R
import android.view.View
import android.widget.ImageView
import android.widget.TextView

val View.text_escooter_type: TextView get() = findViewById(R.id.text_escooter_type)
val View.text_escooter_imei: TextView get() = findViewById(R.id.text_escooter_imei)
val View.text_escooter_no: TextView get() = findViewById(R.id.text_escooter_no)
val View.text_escooter_battery: TextView get() = findViewById(R.id.text_escooter_battery)
val View.icon_navigate: ImageView get() = findViewById(R.id.icon_navigate)
