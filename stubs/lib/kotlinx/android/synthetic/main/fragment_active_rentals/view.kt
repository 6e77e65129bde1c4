// Stands in for kotlin-android-extensions' synthetic views of layout fragment_active_rentals, looked up in a View
package kotlinx.android.synthetic.main.fragment_active_rentals.view

import admin.sharedbikes.bloom.R
import android.support.design.widget.FloatingActionButton
import android.support.v7.widget.RecyclerView
import android.view.View

val View.deviceList: RecyclerView get() = findViewById(R.id.deviceList)
val View.fab: FloatingActionButton get() = findViewById(R.id.fab)
