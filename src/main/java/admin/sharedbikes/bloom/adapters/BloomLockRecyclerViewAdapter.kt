/*
 * Shows nearby bikes' locks as rows in a RecyclerView, one row per distinct MAC address, kept in
 * an in-memory list. Callers fill the list through addItem or addAllItem, and each change triggers
 * a full notifyDataSetChanged redraw. onBindViewHolder picks a label and icon from the lock type.
 * For some lock types it then calls bindLockExtradata, which fills RSSI, voltage and lock-status
 * lines from either the Bluetooth device name or the raw broadcast string. A tap on a row forwards
 * the bound item to the optional listener.
 */
package admin.sharedbikes.bloom.adapters

import admin.sharedbikes.bloom.R
import admin.sharedbikes.bloom.api.bikelist.BikeData
import admin.sharedbikes.bloom.core.Preference
import admin.sharedbikes.bloom.fragment.NearByLocksFragment
import admin.sharedbikes.bloom.lock.LockTypeConstants

import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.facebook.drawee.view.SimpleDraweeView

import java.util.ArrayList
import java.util.regex.MatchResult
import java.util.regex.Matcher
import java.util.regex.Pattern

class BloomLockRecyclerViewAdapter(private val mListener: NearByLocksFragment.OnListFragmentInteractionListener?) : RecyclerView.Adapter<BloomLockRecyclerViewAdapter.ViewHolder>() {

    /**
     * Backing list in insertion order; addItem keeps MAC addresses unique here, and getItems hands
     * out this same list.
     */
    private val mValues: MutableList<BikeData> = ArrayList()


    override fun getItemCount(): Int {
        return mValues.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_lock_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.mItem = mValues[position]
        val view = holder.itemView
        // Rows are recycled, so the three hint lines are hidden first; only types that call
        // bindLockExtradata make them visible again, otherwise a reused row would keep an earlier
        // lock's readings.
        holder.itemView.findViewById<AppCompatTextView>(R.id.rssi_hint).visibility = View.GONE
        holder.itemView.findViewById<AppCompatTextView>(R.id.voltage_hint).visibility = View.GONE
        holder.itemView.findViewById<AppCompatTextView>(R.id.lock_status_hint).visibility = View.GONE
        // Defaults cover REPUBLIC and any unlisted lock type, which get the same label and icon.
        var lblStr = "LOCK+DOCK"
        var resId = R.drawable.ic_republic_loc
        val lockType = mValues[position].lockType
        if (lockType == LockTypeConstants.REPUBLIC) {
            lblStr = "LOCK+DOCK"
        } else if (lockType == LockTypeConstants.LINKA) {
            lblStr = "Linka"
            resId = R.drawable.lock_ic
        } else if (lockType == LockTypeConstants.TOP) {
            lblStr = "RING+"
            resId = R.drawable.top_loc_ic
            bindLockExtradata(holder, mValues[position])
        } else if (lockType == LockTypeConstants.MECHANICAL) {
            lblStr = "Mechanical"
            resId = R.drawable.mech_loc_ic
        } else if (lockType == LockTypeConstants.OMNI) {
            lblStr = "BLOOM1"
            resId = R.drawable.omni_lock_ic
            bindLockExtradata(holder, mValues[position])
        } else if (lockType == LockTypeConstants.OMNI_CABLE) {
            lblStr = "BLOOM2"
            resId = R.drawable.omni_lock_ic
            bindLockExtradata(holder, mValues[position])
        } else if(lockType == LockTypeConstants.BL10) {
            lblStr = "BL10"
            resId = R.drawable.omni_lock_ic
            bindLockExtradata(holder, mValues[position])
        }else if(lockType == LockTypeConstants.AXA) {
            lblStr = "AXA"
            resId = R.drawable.omni_lock_ic
            bindLockExtradata(holder, mValues[position])
        }


        holder.itemView.findViewById<SimpleDraweeView>(R.id.lockImage).setActualImageResource(resId)
        holder.itemView.findViewById<AppCompatTextView>(R.id.bike_no_lbl).text = lblStr
        holder.itemView.findViewById<AppCompatTextView>(R.id.mac_txt).text = mValues[position].macAddress
        holder.itemView.findViewById<AppCompatTextView>(R.id.lockName).text = mValues[position].name
        holder.itemView.findViewById<AppCompatTextView>(R.id.lockName).visibility = if (mValues[position].isNewBike) View.VISIBLE else View.GONE
        holder.itemView.findViewById<View>(R.id.indicator).setBackgroundResource(if (mValues[position].isNewBike) R.drawable.green_circle else R.drawable.red_circle)

        // The listener reads holder.mItem when the tap happens, so a rebound holder reports its
        // current item rather than the one it first showed.
        holder.itemView.setOnClickListener {
            mListener?.onListFragmentInteraction(holder.mItem)
        }

        // Mechanical rows override the generic fields set above: the MAC line shows deviceBtName
        // instead, the name is always visible and the indicator is always green.
        if (mValues[position].lockType == LockTypeConstants.MECHANICAL) {
            holder.itemView.findViewById<AppCompatTextView>(R.id.mac_txt).text = mValues[position].deviceBtName
            holder.itemView.findViewById<AppCompatTextView>(R.id.lockName).visibility = View.VISIBLE
            holder.itemView.findViewById<AppCompatTextView>(R.id.textHintMac).visibility = View.GONE
            holder.itemView.findViewById<View>(R.id.indicator).setBackgroundResource(R.drawable.green_circle)
        } else {
            holder.itemView.findViewById<AppCompatTextView>(R.id.textHintMac).visibility = View.VISIBLE
        }

        // For a service admin the indicator is hidden whatever colour was chosen above.
        if (Preference.instance.getIsServiceAdmin())
            view.findViewById<View>(R.id.indicator).visibility = View.GONE
        else
            view.findViewById<View>(R.id.indicator).visibility = View.VISIBLE
    }

    // Returns the status suffix (from index 10) of an 18-character device name, or "" if it doesn't match.
    private fun getDurationIfLockIsTop(name: String?): String {
        // The pattern is applied to the 8 characters after index 10: four digits, one of R, O or
        // N, then three digits.
        val matcher = Pattern.compile("(\\d{4})(R|O|N)(\\d{3})")
        if (name != null &&
                name.length == 18 &&
                matcher.matcher(name.substring(10)).matches()) {
            return name.substring(10)
        }
        return ""
    }

    /**
     * Device-name data wins over broadcast data: the broadcast branch runs only for OMNI locks
     * whose name did not match. Any other non-match shows Nil.
     */
    fun bindLockExtradata(holder: ViewHolder, data: BikeData) {

        holder.itemView.findViewById<AppCompatTextView>(R.id.rssi_hint).visibility = View.VISIBLE

        holder.itemView.findViewById<AppCompatTextView>(R.id.rssi_hint).text = "RSSI\t:\t${data.rssi}"
        val pattern = Pattern.compile("^(\\d{4})(R|O|N)(\\d{3})$")
        // A non-matching name yields an empty string here, which cannot match, so control falls to
        // the later branches.
        val matcher: Matcher = pattern.matcher(getDurationIfLockIsTop(data.deviceBtName))
        if (matcher.matches()) {
            val group: MatchResult = matcher.toMatchResult()

            holder.itemView.findViewById<AppCompatTextView>(R.id.voltage_hint).visibility = View.VISIBLE
            holder.itemView.findViewById<AppCompatTextView>(R.id.voltage_hint).text = "Voltage\t:\t${group.group(3)}"
            holder.itemView.findViewById<AppCompatTextView>(R.id.lock_status_hint).visibility = View.VISIBLE
            // Group 2 is a single letter, so endsWith acts as a case-insensitive equality test,
            // and N gives Unknown. For example, a name ending in 1234O567 shows Voltage 567 and
            // Open.
            holder.itemView.findViewById<AppCompatTextView>(R.id.lock_status_hint).text = "Lock Status\t:\t${if (group.group(2).endsWith("O", true)) "Open" else if (group.group(2).endsWith("R", true)) "Closed" else "Unknown"}"
        } else if (data.lockType == LockTypeConstants.OMNI) {

            holder.itemView.findViewById<AppCompatTextView>(R.id.voltage_hint).visibility = View.VISIBLE
            // Characters 28 to 31 of the broadcast string are parsed as hexadecimal, so "01A4"
            // shows 420.
            holder.itemView.findViewById<AppCompatTextView>(R.id.voltage_hint).text = "Voltage\t:\t${data.broadcastData.substring(28, 32).toInt(16)}"
            holder.itemView.findViewById<AppCompatTextView>(R.id.lock_status_hint).visibility = View.VISIBLE
            // The two hex characters at 26 to 27 map 0 to Open and 1 to Closed; any other value
            // shows Unknown.
            holder.itemView.findViewById<AppCompatTextView>(R.id.lock_status_hint).text = "Lock Status\t:\t${if (data.broadcastData.substring(26, 28).toInt(16) == 0) "Open" else if (data.broadcastData.substring(26, 28).toInt(16) == 1) "Closed" else "Unknown"}"
        } else {
            holder.itemView.findViewById<AppCompatTextView>(R.id.voltage_hint).visibility = View.VISIBLE
            holder.itemView.findViewById<AppCompatTextView>(R.id.voltage_hint).text = "Voltage\t:\tNil"
            holder.itemView.findViewById<AppCompatTextView>(R.id.lock_status_hint).visibility = View.VISIBLE
            holder.itemView.findViewById<AppCompatTextView>(R.id.lock_status_hint).text = "Lock Status\t:\tNil"
        }

    }



    fun addItem(bike: BikeData) {
        // Duplicates by MAC are dropped silently. A null MAC is looked up as an empty string.
        if (hasItem(bike.macAddress ?: "")) return
        mValues.add(bike)
        notifyDataSetChanged()
    }

    /**
     * A null list is ignored. Each accepted item triggers its own full refresh.
     */
    fun addAllItem(bikes: List<BikeData>?) {
        bikes?.forEach {
            addItem(it)
        }
    }

    /**
     * Linear scan, so each addItem costs O(n) over the current list.
     */
    fun hasItem(mac: String?): Boolean = mValues.any { it.macAddress == mac }

    fun clearItems() {
        mValues.clear()
        notifyDataSetChanged()
    }

    /**
     * Returns the backing mutable list itself, so later adds and clears are visible through it.
     */
    fun getItems(): List<BikeData> = mValues

    inner class ViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {

        /**
         * Set on every bind and read by the click listener; it stays null only before the first
         * bind.
         */
        var mItem: BikeData? = null

    }
}
