/*
 * Shows BloomSystem entries, each row a SystemView built in code rather than inflated from a
 * layout. Each row is bound to one entry and handed the adapter's click listener. A null list
 * counts as empty, and replaceAll swaps in a new list and redraws. setOnItemClickListener must be
 * called before any row binds, because binding requires a non-null listener.
 */
package admin.sharedbikes.bloom.adapters

import admin.sharedbikes.bloom.api.user.BloomSystem
import admin.sharedbikes.bloom.view.SystemView

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

class SystemAdapter(internal var context: Context, private var systemList: List<BloomSystem>?) : RecyclerView.Adapter<SystemAdapter.SystemViewHolder>() {
    private var onItemClickListener: OnClickSystemItemListener? = null

    inner class SystemViewHolder(itemView: View) :  RecyclerView.ViewHolder(itemView) {

        var systemView: SystemView

        init {
            this.systemView = itemView as SystemView
        }
    }

    interface OnClickSystemItemListener {
        fun onClickSystem(system: BloomSystem)
    }

    /**
     * Each row fills the width and wraps its height.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SystemViewHolder {
        val systemView = SystemView(context)
        // The new params start as a copy of the parent's own layout params, and width and height
        // are then overridden.
        val lp = RecyclerView.LayoutParams(parent.layoutParams)
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
        systemView.layoutParams = lp
        return SystemViewHolder(systemView)
    }

    override fun onBindViewHolder(holder: SystemViewHolder, position: Int) {
        // getItemCount reports zero for a null list, so binding is only reached when the list is
        // non-null.
        holder.systemView.bind(systemList!![position])
        // The listener is passed again on every bind, so a listener set later reaches rows as they
        // rebind.
        holder.systemView.setOnClickListener(onItemClickListener!!)
    }

    override fun getItemCount(): Int {
        return if (systemList == null) 0 else systemList!!.size
    }

    fun setOnItemClickListener(onItemClickListener: OnClickSystemItemListener) {
        this.onItemClickListener = onItemClickListener
    }

    /**
     * Keeps the given list itself rather than copying it.
     */
    fun replaceAll(models: List<BloomSystem>) {
        systemList = models
        notifyDataSetChanged()
    }
}
