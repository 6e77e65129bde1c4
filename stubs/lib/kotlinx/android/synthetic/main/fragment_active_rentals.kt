// Stands in for kotlin-android-extensions' synthetic views of layout fragment_active_rentals
package kotlinx.android.synthetic.main.fragment_active_rentals

import admin.sharedbikes.bloom.R
import android.support.v4.app.Fragment
import android.widget.TextView

val Fragment.errorText: TextView get() = view!!.findViewById(R.id.errorText)
