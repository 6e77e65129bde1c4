/*
 * A RecyclerView adapter that lists nearby bikes, one row per bike showing its name, MAC address
 * and a lock-type label. Bikes are added one at a time or in a batch, each checked by MAC against
 * the list, and the whole list redraws after each add or clear. Tapping a row passes that row's
 * bike to the optional callBack.
 */
package admin.sharedbikes.bloom.adapters

import admin.sharedbikes.bloom.R
import admin.sharedbikes.bloom.lock.LockType
import admin.sharedbikes.bloom.lock.NearbyBike
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

class BLEDeviceAdapter() : RecyclerView.Adapter<BLEDeviceAdapter.ViewHolder>() {

    var callBack : ItemClickListner? = null
    private val mValues: MutableList<NearbyBike> = mutableListOf()

    /**
     * The click handler reads mValues at the position stored by the latest onBindViewHolder call
     * for this holder.
     */
    inner class ViewHolder(mView : View) : RecyclerView.ViewHolder(mView),View.OnClickListener{

        override fun onClick(v: View?) {

            callBack?.onItem(mValues[item_position])
        }

        var item_position: Int = 0
        init {
            mView.setOnClickListener(this)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        var view = LayoutInflater.from(parent.context).inflate(R.layout.ble_cell_layout,parent,false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mValues.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.item_position = position
        holder.itemView.findViewById<AppCompatTextView>(R.id.lockName).text =  mValues[position].name
        holder.itemView.findViewById<AppCompatTextView>(R.id.mac_txt).text =  mValues[position].macAddress
        // Lock types not named in this when show "Unknown".
        holder.itemView.findViewById<AppCompatTextView>(R.id.is_lock).text  = (
                when(mValues[position].lockType){
                    LockType.REPUBLIC -> "LOCK+DOCK"
                    LockType.LINKA -> "Linka"
                    LockType.TOP -> "RING+"
                    LockType.MECHANICAL -> "Mechanical"
                    LockType.BL_10 -> "BL10"
                    else -> "Unknown"
                })
    }

    // Bikes whose MAC address is already listed are skipped
    fun addItem(bike:NearbyBike){
        val macAddress = bike.macAddress
        // A null MAC is looked up as an empty string, which matches only a stored empty MAC and
        // not a stored null one, so every bike with a null MAC is added.
        if (hasItem(macAddress ?: "")) return
        mValues.add(bike)
        notifyDataSetChanged()
    }
    /**
     * A null list adds nothing; each bike goes through addItem, so the list redraws once per bike
     * added.
     */
    fun addAllItem(bikes:List<NearbyBike>?){
        bikes?.forEach {
            addItem(it)
        }
    }

    /**
     * Linear scan over all listed bikes on each call.
     */
    fun hasItem(mac: String):Boolean{
        mValues.forEach {
            if (it.macAddress == mac) return true
        }
        return false
    }
    fun clearItems(){
        mValues.clear()
        notifyDataSetChanged()
    }

    interface ItemClickListner {
        fun onItem(bike: NearbyBike)
    }
}
