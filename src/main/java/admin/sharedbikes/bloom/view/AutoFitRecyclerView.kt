package admin.sharedbikes.bloom.view

import admin.sharedbikes.bloom.core.utils.DimenUtil
import android.content.Context
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet

/**
 * A grid that fits as many columns of columnWidth as its measured width holds, at least one.
 */
class AutoFitRecyclerView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {

    private val columnWidth = DimenUtil.dpToPx(150)
    private val manager = GridLayoutManager(context, 1)

    init {
        layoutManager = manager
    }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        super.onMeasure(widthSpec, heightSpec)
        manager.spanCount = Math.max(1, measuredWidth / columnWidth)
    }
}
