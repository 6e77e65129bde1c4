/*
 * Scans for nearby bike locks over Bluetooth LE through a bound BLEDiscoverService, lists the ones
 * the local database knows, reports their positions to the server when a scan ends, and opens a
 * lock-specific screen when a row is tapped. onPostCreate builds the adapter and then binds the
 * service, and onServiceConnected wires this activity in as listener and starts the first scan.
 * Each onDeviceFound call is filtered by MAC address, records a position, and queues a database
 * lookup whose result is added to the list on the UI thread. Before every rescan (refresh, resume,
 * Bluetooth dialog result), the adapter, items and seenMacAddresses are cleared together so one
 * scan's state never mixes with the next.
 */
package admin.sharedbikes.bloom.activity

import admin.sharedbikes.bloom.App
import admin.sharedbikes.bloom.adapters.BloomLockRecyclerViewAdapter
import admin.sharedbikes.bloom.api.API
import admin.sharedbikes.bloom.api.bikelist.BikeData
import admin.sharedbikes.bloom.api.locatiuonupdate.BikeLatLng
import admin.sharedbikes.bloom.api.locatiuonupdate.BikeLocation
import admin.sharedbikes.bloom.api.locatiuonupdate.BikeLocationUpdate
import admin.sharedbikes.bloom.core.AppUtils
import admin.sharedbikes.bloom.core.Preference
import admin.sharedbikes.bloom.core.base.BaseActivity
import admin.sharedbikes.bloom.database.DataManager
import admin.sharedbikes.bloom.fragment.NearByLocksFragment.OnListFragmentInteractionListener
import admin.sharedbikes.bloom.lock.BLEDiscoverService
import admin.sharedbikes.bloom.lock.LockType
import admin.sharedbikes.bloom.lock.LockTypeConstants
import admin.sharedbikes.bloom.lock.NearbyBike
import admin.sharedbikes.bloom.utils.logger.Log

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import com.airbnb.lottie.LottieAnimationView
import com.google.gson.Gson

import java.util.regex.Pattern

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import retrofit2.Call
import retrofit2.Response

/**
 * Acts as the scan listener for the service and as the row-click listener for its own adapter.
 */
class BLDevicesActivity : BaseActivity(), BLEDiscoverService.BLEDiscoverListener, OnListFragmentInteractionListener {

    /**
     * Assigned in onPostCreate before the service is bound, so scan callbacks, which arrive only
     * after binding, always find it set.
     */
    private lateinit var adapter: BloomLockRecyclerViewAdapter
    private var mListener: OnListFragmentInteractionListener? = null
    private var service: BLEDiscoverService? = null
    /**
     * Key and value are both the MAC address; only the keys are used, as the set of devices
     * already handled in the current scan.
     */
    var seenMacAddresses: HashMap<String, String> = HashMap()

    /**
     * Positions to upload, one per MAC address, added only while the preferences hold a current
     * location.
     */
    var items: HashMap<String, BikeLatLng> = HashMap()
    /**
     * Counts database lookups started, used only for logging.
     */
    var dbCount : Int = 0
    val descoverDeviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {
            if (service != null) service!!.listener = null
            service = null
        }

        override fun onServiceConnected(name: ComponentName?, serviceIBinder: IBinder?) {
            // The binder is cast to the service's LocalBinder, and context and listener are set
            // before initService and discoverDevice so the first devices found already reach this
            // activity.
            service = (serviceIBinder as BLEDiscoverService.LocalBinder).getService()

            if (service != null) service!!.context = this@BLDevicesActivity
            if (service != null) service!!.listener = this@BLDevicesActivity
            if (service != null) service!!.initService()
            if (service != null) service!!.discoverDevice()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(admin.sharedbikes.bloom.R.layout.activity_bldevices)

        val animationView = findViewById<LottieAnimationView>(admin.sharedbikes.bloom.R.id.animationView)
        animationView.visibility = View.VISIBLE
        val mSwipeRefreshLayout = findViewById<SwipeRefreshLayout>(admin.sharedbikes.bloom.R.id.swipe_refresh)
        mSwipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                if (service != null) {
                    // Stops a scan still running before the lists are cleared and a new one
                    // starts.
                    if (service!!.isScanning) {
                        service!!.stopDiscovery()
                    }
                    findViewById<LottieAnimationView>(admin.sharedbikes.bloom.R.id.animationView)?.visibility = View.VISIBLE
                    findViewById<TextView>(admin.sharedbikes.bloom.R.id.errorText)?.setVisibility(View.GONE)
                    adapter.clearItems()
                    items.clear()
                    service!!.discoverDevice()
                    seenMacAddresses.clear()
                }
                // Always ends the pull-to-refresh spinner at once; the Lottie animation shows scan
                // progress instead.
                findViewById<SwipeRefreshLayout>(admin.sharedbikes.bloom.R.id.swipe_refresh).isRefreshing = false

            }
        })


    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        mListener = this
        // The activity passes itself as the listener, so row taps come back to
        // onListFragmentInteraction.
        adapter = BloomLockRecyclerViewAdapter(mListener)
        findViewById<RecyclerView>(admin.sharedbikes.bloom.R.id.bike_list).setAdapter(adapter)
        bindService(Intent(this, BLEDiscoverService::class.java), descoverDeviceConnection, Context.BIND_AUTO_CREATE)

    }

    override fun onResume() {
        super.onResume()
        // Rescans only when the service is connected and idle; on first launch service is still
        // null here and onServiceConnected starts the scan.
        if (service != null && !service!!.isScanning) {
            findViewById<LottieAnimationView>(admin.sharedbikes.bloom.R.id.animationView)?.visibility = View.VISIBLE
            findViewById<TextView>(admin.sharedbikes.bloom.R.id.errorText)?.setVisibility(View.GONE)
            adapter.clearItems()
            items.clear()
            seenMacAddresses.clear()
            service?.discoverDevice()
        }
    }

    override fun onPause() {
        super.onPause()
        // Scanning stops while the screen is hidden; onResume restarts it.
        if (service != null) service!!.stopDiscovery()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (service != null) service!!.stopDiscovery()
        // Lets go of the discovery service, and the service of this activity, as the nearby locks
        // list does.
        service?.listener = null
        unbindService(descoverDeviceConnection)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.v("on BT Enable")

        service?.isShowingBTDialog = false
        // When Bluetooth was turned on, the list is reset and a fresh scan starts; any other
        // result still calls discoverDevice but keeps the current list.
        if (requestCode == BLEDiscoverService.REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
            findViewById<LottieAnimationView>(admin.sharedbikes.bloom.R.id.animationView)?.visibility = View.VISIBLE
            findViewById<TextView>(admin.sharedbikes.bloom.R.id.errorText)?.setVisibility(View.GONE)
            adapter.clearItems()
            items.clear()
            seenMacAddresses.clear()
            service?.discoverDevice()
        } else {
            service?.discoverDevice()
        }


        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDeviceFound(device: NearbyBike) {

        // The service can report the same lock several times per scan; only the first report is
        // handled.
        if (seenMacAddresses.containsKey(device.macAddress)) {
            return
        }

        seenMacAddresses.put(device.macAddress, device.macAddress)


        // Also skips locks already shown in the list.
        if (adapter.hasItem(device.macAddress)) {
            return

        }

        if (Preference.getInstance().getLocation() != null) {
            // The lock is placed at the phone's stored location, with its signal strength and any
            // TOP duration code taken from its name.
            items.put(device.macAddress, BikeLatLng(device.macAddress, Preference.getInstance().getLocation()!!, device.rssi, getDurationIfLockIsTop(device.name)))
        }

        // Look the bike up in the local database off the main thread, then show it in the list
        doAsync {
            dbCount++
            Log.v("Data DB Count : "+dbCount.toString())
            // Locks unknown to the local database get no row, although their position is still in
            // items for upload.
            val data = DataManager.Lock.getBike(device.macAddress)
            if (data != null) {
                data.rssi = device.rssi
                data.broadcastData = device.broadcastData
                data.macAddress = device.macAddress
                data.lockType = device.macAddress
                data.isNewBike = false
                // Maps the scanned lock type to the constant string that onListFragmentInteraction
                // matches to pick a screen.
                when (device.lockType) {

                    LockType.REPUBLIC -> {
                        data.lockType = LockTypeConstants.REPUBLIC
                    }

                    LockType.LINKA -> {
                        data.lockType = LockTypeConstants.LINKA
                    }

                    LockType.MECHANICAL -> {
                        data.lockType = LockTypeConstants.MECHANICAL
                    }

                    LockType.TOP -> {
                        data.lockType = LockTypeConstants.TOP
                    }

                    LockType.OMNI -> {
                        data.lockType = LockTypeConstants.OMNI
                    }

                    LockType.OMNI_CABLE -> {
                        data.lockType = LockTypeConstants.OMNI_CABLE
                    }

                    LockType.BL_10 -> {
                        data.lockType = LockTypeConstants.BL10
                    }

                    LockType.AXA -> {
                        data.lockType = LockTypeConstants.AXA
                    }

                    else -> {}
                }
                // The adapter is changed only on the main thread.
                uiThread {
                    data.deviceBtName = device.name

                    adapter.addItem(data)
                }
            }
        }


    }


    fun updateBikeLocation() {
        // With no positions gathered there is nothing to send.
        if (items.isEmpty()) {
            return
        }

        // Without a Retrofit instance this throws instead of sending.
        if (App.getRetrofit() == null)
            throw NullPointerException()

        val bikeAPI = App.getRetrofit()!!.create(API.Bike::class.java)
        val bikeLocation = BikeLocation()
        val bikeLatLngItem: ArrayList<BikeLatLng> = ArrayList()
        // Copies the positions into a list for the request body.
        items.forEach { entry ->
            bikeLatLngItem.add(entry.value)
        }
        bikeLocation.bikeLatLngs = bikeLatLngItem
        // The call is asynchronous and its result is only logged; items is left as is until the
        // next rescan clears it.
        bikeAPI.updateLocation(bikeLocation).enqueue(object : retrofit2.Callback<BikeLocationUpdate> {
            override fun onResponse(call: Call<BikeLocationUpdate>?, response: Response<BikeLocationUpdate>?) {
                Log.v("send")
            }

            override fun onFailure(call: Call<BikeLocationUpdate>?, t: Throwable?) {
                Log.v("failed")
            }
        })

    }

    /**
     * Matches exactly eight characters: four digits, the letter R, then three digits.
     */
    val TOP_LOCK_DURATION_PATTERN = Pattern.compile("(\\d{4})([R])(\\d{3})")

    // An 18-character TOP lock name carries its duration code from index 10 on
    fun getDurationIfLockIsTop(name: String?): String {

        // For an 18-character name, substring(10) is the last eight characters; a name ending in
        // 1234R567 returns "1234R567", any other name returns an empty string.
        if (name?.length == 18 && TOP_LOCK_DURATION_PATTERN?.matcher(name?.substring(10))?.matches() == true) {
            return name!!.substring(10)
        }
        return ""
    }


    override fun onDiscoveryCompleted() {
        findViewById<LottieAnimationView>(admin.sharedbikes.bloom.R.id.animationView)?.visibility = View.GONE
        // The error text shows only if no row exists when the scan ends; lookups still running may
        // add rows afterwards.
        findViewById<TextView>(admin.sharedbikes.bloom.R.id.errorText)?.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
        // Each finished scan sends the positions collected during it.
        updateBikeLocation()
    }

    override fun onListFragmentInteraction(item: BikeData?) {
        Log.v(item?.macAddress)
        val b = Bundle()
        // The tapped row is passed to the next screen as JSON under the key bikedata.
        b.putString("bikedata", Gson().toJson(item))
        // The stored type is stripped of underscores and hyphens and lowercased, so "Omni-Cable"
        // becomes "omnicable" before matching; a value matching no constant opens nothing.
        when (item?.lockType!!.replace("_","").replace("-","").toLowerCase()) {
            LockTypeConstants.REPUBLIC -> AppUtils.StartActivity(this, RepublicLockActivity::class.java, b)
            LockTypeConstants.LINKA -> AppUtils.StartActivity(this, LinkaLockActivity::class.java, b)
            LockTypeConstants.TOP -> AppUtils.StartActivity(this, TopLockActivity::class.java, b)
            LockTypeConstants.OMNI -> AppUtils.StartActivity(this, OmniLockActivity::class.java, b)
            LockTypeConstants.BL10 -> AppUtils.StartActivity(this, BL10LockActivity::class.java, b)
            LockTypeConstants.OMNI_CABLE -> AppUtils.StartActivity(this, OmniCableLockActivity::class.java, b)
            LockTypeConstants.AXA -> AppUtils.StartActivity(this, AxaERL2LockActivity::class.java, b)
        }

    }
}
