/*
 * Lists recent rentals, each row showing the bike, the duration and a dollar charge, taken from
 * whatever list setList last received.
 */
package admin.sharedbikes.bloom.adapters

import admin.sharedbikes.bloom.R
import admin.sharedbikes.bloom.api.rental.RentalDetails.Data.RecentRental
import admin.sharedbikes.bloom.utils.roundTo2DecimalPlaces

import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

class RentalHistoryAdapter : RecyclerView.Adapter<RentalHistoryAdapter.ViewHolder>() {
    var mItems: MutableList<RecentRental> = mutableListOf()

    /**
     * Copies the items into the adapter's own list, treats null as empty and redraws every row.
     */
    fun setList(models: List<RecentRental>?) {
        mItems.clear()
        if (models != null)
            mItems.addAll(models)
        notifyDataSetChanged()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(R.layout.rental_history_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mItems.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val item = mItems[position]

        // Views are looked up by id on every bind; if one is missing, the nullable cast gives null
        // and the safe call skips that field.
        val bikeNoTv = holder.itemView?.findViewById(R.id.textBikeNo) as AppCompatTextView?
        bikeNoTv?.text = item.bike

        val durationTv = holder.itemView?.findViewById(R.id.textDuration) as AppCompatTextView?
        durationTv?.text = item.duration

        // The amount is rounded to two decimals before the dollar sign is prefixed.
        val chargeTv = holder.itemView?.findViewById(R.id.textCharge) as AppCompatTextView?
        chargeTv?.text = "$" + item.chargeAmount?.roundTo2DecimalPlaces()
    }
}
