/*
 * Callback contract for list clicks, each reporting the clicked view and its position.
 */
package admin.sharedbikes.bloom.core.base

import android.view.View

interface RecyclerviewClickListener {
    fun onClick(v: View, position: Int)
    fun onNavigationClicked(v: View, position: Int)
}
