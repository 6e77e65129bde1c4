// Stands in for kotlin-android-extensions' synthetic views of layout activity_main2
package kotlinx.android.synthetic.main.activity_main2

import admin.sharedbikes.bloom.R
import android.app.Activity
import android.support.design.widget.FloatingActionButton
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.widget.TextView

/**
 * Looked up anew on each access; the plugin caches views per activity.
 */
val Activity.fabAdd: FloatingActionButton get() = findViewById(R.id.fabAdd)
val Activity.errorText: TextView get() = findViewById(R.id.errorText)
val Activity.swipeRefreshLayout: SwipeRefreshLayout get() = findViewById(R.id.swipeRefreshLayout)
val Activity.list: RecyclerView get() = findViewById(R.id.list)
