// Stands in for kotlin-android-extensions' synthetic views of layout activity_base_lock
package kotlinx.android.synthetic.main.activity_base_lock

import admin.sharedbikes.bloom.R
import admin.sharedbikes.bloom.view.LoginEditText
import android.app.Activity
import android.support.v7.widget.CardView
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup

/**
 * Each access runs findViewById anew, while the plugin's synthetic properties cache found views
 * per activity.
 */
val Activity.bike_no: LoginEditText get() = findViewById(R.id.bike_no)
val Activity.mac_txt: LoginEditText get() = findViewById(R.id.mac_txt)
val Activity.model_txt: LoginEditText get() = findViewById(R.id.model_txt)
val Activity.dicription: LoginEditText get() = findViewById(R.id.dicription)
val Activity.radioGroupVersion: RadioGroup get() = findViewById(R.id.radioGroupVersion)
val Activity.radioTopVersion1: RadioButton get() = findViewById(R.id.radioTopVersion1)
val Activity.radioTopVersion2: RadioButton get() = findViewById(R.id.radioTopVersion2)
val Activity.update: Button get() = findViewById(R.id.update)
val Activity.button_container: CardView get() = findViewById(R.id.button_container)
