/*
 * Converts dp to whole pixels with the system display density, rounding; 10 dp at density 1.5
 * gives 15.
 */
package admin.sharedbikes.bloom.core.utils

import android.content.res.Resources

class DimenUtil {
    companion object {
        fun dpToPx(dp: Int): Int = Math.round(dp * Resources.getSystem().displayMetrics.density)
    }
}
