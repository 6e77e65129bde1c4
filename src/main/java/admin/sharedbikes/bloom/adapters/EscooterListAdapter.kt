/*
 * Shows e-scooter records in a RecyclerView, one inflated row per entry of the list passed in at
 * construction. Taps on a row and on its navigate icon both go to the shared click listener,
 * together with the row's adapter position. The adapter keeps that list itself, not a copy, so
 * clearItems empties the caller's list before redrawing.
 */
package admin.sharedbikes.bloom.adapters

import admin.sharedbikes.bloom.R
import admin.sharedbikes.bloom.api.escooter.EscooterData
import admin.sharedbikes.bloom.core.base.RecyclerviewClickListener

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import kotlinx.android.synthetic.main.list_item_escooter.view.*

class EscooterListAdapter(private val mListener: RecyclerviewClickListener?, val mValues: ArrayList<EscooterData>) : RecyclerView.Adapter<EscooterListAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_escooter, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.mItem = mValues[position]

        // The asset type must be non-null and non-empty, because null fails the !! check and an
        // empty string makes capitalize's substring(0, 1) throw.
        holder.itemView.text_escooter_type.text = capitalize(mValues[position].asset_type!!)
        holder.itemView.text_escooter_imei.text = mValues[position].imei
        holder.itemView.text_escooter_no.text = mValues[position].name
        holder.itemView.text_escooter_battery.text = "${mValues[position].battery_percentage}%"    }

    override fun getItemCount(): Int = mValues.size

    fun getItems(): List<EscooterData>{
        return mValues
    }

    fun clearItems(){
        mValues.clear()
        notifyDataSetChanged()
    }

    // Upper-cases the first character and lower-cases the rest, so "eSCOOTER" becomes "Escooter";
    // the input needs at least one character.
    fun capitalize(str: String): String {
        return str.substring(0, 1).toUpperCase() + str.substring(1).toLowerCase()
    }

    inner class ViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {

        var mItem: EscooterData? = null

        init {
            mView.setOnClickListener {
                // Both handlers need a non-null listener when tapped, and adapterPosition is read
                // at click time rather than bind time.
                mListener!!.onClick(it, adapterPosition)
            }
            mView.icon_navigate.setOnClickListener {
               mListener!!.onNavigationClicked(it, adapterPosition)
            }
        }
    }

}
