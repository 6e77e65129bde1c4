/*
 * Lists open rentals, each row showing a bike icon, the bike name, the start date and time, and
 * the renting user's name and email. Callers replace the whole list through setList. Taps go to
 * the optional item listener, which gets the tapped rental and its position.
 */
package admin.sharedbikes.bloom.adapters

import admin.sharedbikes.bloom.R
import admin.sharedbikes.bloom.api.rental.Rental
import admin.sharedbikes.bloom.utils.DateUtils

import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

class OpenRentalsAdapter: RecyclerView.Adapter<OpenRentalsAdapter.ViewHolder>() {
    var mItems: MutableList<Rental> = mutableListOf()
    var onClickDeviceItemListener: OnClickRentalItemListener? = null

    interface OnClickRentalItemListener {
        fun onClickDeviceItem(item: Rental, position: Int)
    }

    /**
     * Copies the given rentals into the adapter's own list, so later changes to models are not
     * shown; null leaves the list empty, and every call redraws all rows.
     */
    fun setList(models: List<Rental>?) {
        mItems.clear()
        if (models != null)
            mItems.addAll(models)
        notifyDataSetChanged()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_rental, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mItems.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val item = mItems[position]

        val iv_icn = holder.itemView?.findViewById<AppCompatImageView>(R.id.imge_icn)
        iv_icn?.setImageResource(R.drawable.cycle_ic)

        val txtBikeName = holder.itemView?.findViewById<AppCompatTextView>(R.id.txtBikeName)
        txtBikeName?.text = item.bike!!.name

        // startTime is multiplied by 1000, so it is read as seconds and passed on as milliseconds;
        // bike, user and startTime must be non-null or binding throws.
        val fullTime = DateUtils().getRelativeDate(item.startTime!!*1000)
        val txtTime = holder.itemView?.findViewById<AppCompatTextView>(R.id.txtTime)
        // The relative date is split at ", ": a value such as "Yesterday, 10:30" gives time
        // "10:30" and date "Yesterday". Without the separator the time is blank and the date shows
        // the whole string.
        txtTime?.text = if ((fullTime.split(", ")).size > 1) fullTime.split(", ")[1] else ""


        val txtDate = holder.itemView?.findViewById<AppCompatTextView>(R.id.txtDate)
        txtDate?.text = fullTime.split(", ")[0]

        // The listener gets the item and position captured at this bind.
        holder.itemView?.setOnClickListener {
            onClickDeviceItemListener?.onClickDeviceItem(item, position)
        }

        val txtUserName = holder.itemView?.findViewById<AppCompatTextView>(R.id.txtUserName)
        txtUserName?.text = item.user!!.name

        val txtEmail = holder.itemView?.findViewById<AppCompatTextView>(R.id.txtEmail)
        txtEmail?.text = item.user!!.email


    }

}
