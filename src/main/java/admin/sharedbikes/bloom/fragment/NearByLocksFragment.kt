/*
 * The fragment binds BLEDiscoverService once its view exists and scans as soon as the binding is
 * up. bikeOf turns each reported device into a BikeData on a background thread, and the row is
 * added on the UI thread. Scans stop on pause and restart on resume, and a swipe clears the list
 * and scans again. The listener and the binding are dropped with the view. bikeOf is also used by
 * Top_Lock_Activity, which keeps only known TOP and AXA locks.
 */
package admin.sharedbikes.bloom.fragment

import admin.sharedbikes.bloom.R
import admin.sharedbikes.bloom.adapters.BloomLockRecyclerViewAdapter
import admin.sharedbikes.bloom.api.bikelist.BikeData
import admin.sharedbikes.bloom.database.DataManager
import admin.sharedbikes.bloom.lock.BLEDiscoverService
import admin.sharedbikes.bloom.lock.LockType
import admin.sharedbikes.bloom.lock.LockTypeConstants
import admin.sharedbikes.bloom.lock.NearbyBike

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Nearby locks found over Bluetooth, as BLDevicesActivity lists them; a lock the database does not
 * know is listed as a new bike, which its lock screen adds. Row taps go to the host.
 */
class NearByLocksFragment : Fragment(), BLEDiscoverService.BLEDiscoverListener {

    /**
     * Null when the host does not implement OnListFragmentInteractionListener.
     */
    private var listener: OnListFragmentInteractionListener? = null
    /**
     * Created in onCreateView, and the service is bound only after that, so rescan and the
     * discovery callbacks never find it uninitialised.
     */
    private lateinit var adapter: BloomLockRecyclerViewAdapter
    /**
     * Set only while bound; rescan returns without doing anything while it is null.
     */
    private var service: BLEDiscoverService? = null

    private val connection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {
            service?.listener = null
            service = null
        }

        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            service = (binder as BLEDiscoverService.LocalBinder).getService()
            service!!.context = activity as AppCompatActivity
            service!!.listener = this@NearByLocksFragment
            service!!.initService()
            // The first scan starts here, with the list cleared.
            rescan()
        }
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // Any other host leaves the listener null instead of failing the cast.
        listener = context as? OnListFragmentInteractionListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.activity_bldevices, container, false)
        // A new adapter comes with each new view, so a recreated view starts with an empty list.
        adapter = BloomLockRecyclerViewAdapter(listener)
        view.findViewById<RecyclerView>(R.id.bike_list).adapter = adapter
        val refresh = view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        refresh.setOnRefreshListener {
            rescan()
            // The pull-to-refresh spinner is hidden at once, and animationView shows the scan
            // instead.
            refresh.isRefreshing = false
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Bound on the host activity, and unbound from it again in onDestroyView.
        activity!!.bindService(Intent(activity, BLEDiscoverService::class.java), connection, Context.BIND_AUTO_CREATE)
    }

    override fun onResume() {
        super.onResume()
        // Restarts a scan that onPause stopped. Before binding the service is null, the comparison
        // is false, and nothing happens.
        if (service?.isScanning == false) rescan()
    }

    override fun onPause() {
        super.onPause()
        service?.stopDiscovery()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The listener is cleared before unbinding, so the service keeps no reference to this
        // fragment.
        service?.listener = null
        service = null
        activity!!.unbindService(connection)
    }

    // The Bluetooth-enable result, forwarded by the host
    fun activityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        service?.isShowingBTDialog = false
        // A refusal ends the scan as if it had completed, which shows errorText when no rows were
        // found.
        if (resultCode == Activity.RESULT_OK) rescan() else onDiscoveryCompleted()
    }

    private fun rescan() {
        val service = service ?: return
        // A running scan is stopped before the list is cleared and a new scan starts.
        if (service.isScanning) service.stopDiscovery()
        view?.findViewById<View>(R.id.animationView)?.visibility = View.VISIBLE
        view?.findViewById<View>(R.id.errorText)?.visibility = View.GONE
        // Rows from the previous scan are dropped; onDeviceFound adds them again as the new scan
        // reports them.
        adapter.clearItems()
        service.discoverDevice()
    }

    override fun onDeviceFound(device: NearbyBike) {
        // The database lookup runs in the background. A null result, meaning an unrecognised lock
        // type, never reaches the adapter.
        doAsync {
            val data = bikeOf(device)
            uiThread { if (data != null) adapter.addItem(data) }
        }
    }

    override fun onDiscoveryCompleted() {
        view?.findViewById<View>(R.id.animationView)?.visibility = View.GONE
        // errorText shows only when the scan ended with no rows.
        view?.findViewById<View>(R.id.errorText)?.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
    }

    interface OnListFragmentInteractionListener {
        fun onListFragmentInteraction(item: BikeData?)
    }

    companion object {
        fun newInstance(): NearByLocksFragment = NearByLocksFragment()

        /**
         * Maps scanner lock types to the type strings kept on BikeData. Any LockType not listed
         * makes bikeOf return null, so that device is never listed.
         */
        private val lockTypes = mapOf(LockType.REPUBLIC to LockTypeConstants.REPUBLIC, LockType.LINKA to LockTypeConstants.LINKA,
                LockType.TOP to LockTypeConstants.TOP, LockType.OMNI to LockTypeConstants.OMNI, LockType.OMNI_CABLE to LockTypeConstants.OMNI_CABLE,
                LockType.BL_10 to LockTypeConstants.BL10, LockType.AXA to LockTypeConstants.AXA)

        /**
         * Reads the database, so not on the main thread. A recognised lock the database does not
         * know comes back as a new bike with no name; an unrecognised one as null.
         */
        fun bikeOf(device: NearbyBike): BikeData? {
            val type = lockTypes[device.lockType] ?: return null
            // The stored record is reused when the MAC is known. Either way the scan fields below
            // overwrite what it held, such as an older rssi.
            val data = DataManager.Lock.getBike(device.macAddress) ?: BikeData().apply { isNewBike = true }
            data.macAddress = device.macAddress
            data.lockType = type
            data.rssi = device.rssi
            data.broadcastData = device.broadcastData
            data.deviceBtName = device.name
            return data
        }
    }
}
