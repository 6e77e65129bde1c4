/*
 * At creation the screen binds two services. BLEDiscoverService starts scanning once its binding
 * is up and reports devices to onDeviceFound. MassUnlockService waits until unlock_all hands it
 * the gathered rows, then reports its progress back through the MassUnlockListener methods, which
 * write to the status view. Each found device is looked up off the main thread with
 * NearByLocksFragment.bikeOf, and only bikes not marked new reach the adapter. Scanning is stopped
 * before a mass unlock starts, and onDestroy clears both listeners before unbinding.
 */
package admin.sharedbikes.bloom.activity

import admin.sharedbikes.bloom.R
import admin.sharedbikes.bloom.adapters.BloomLockRecyclerViewAdapter
import admin.sharedbikes.bloom.api.bikelist.BikeData
import admin.sharedbikes.bloom.core.base.BaseActivity
import admin.sharedbikes.bloom.fragment.NearByLocksFragment
import admin.sharedbikes.bloom.lock.BLEDiscoverService
import admin.sharedbikes.bloom.lock.LockType
import admin.sharedbikes.bloom.lock.NearbyBike
import admin.sharedbikes.bloom.lock.top.MassUnlockService

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Lists the nearby TOP and AXA locks the database knows and unlocks them all, one after another,
 * through MassUnlockService.
 */
class Top_Lock_Activity : BaseActivity(), BLEDiscoverService.BLEDiscoverListener, MassUnlockService.MassUnlockListener {

    /**
     * Built with a null listener; its items are the list that unlock_all copies for the unlock
     * service.
     */
    private val adapter = BloomLockRecyclerViewAdapter(null)
    /**
     * Both service fields stay null until their binding connects and again after a disconnect,
     * which is why every use is null-checked.
     */
    private var discoverService: BLEDiscoverService? = null
    private var unlockService: MassUnlockService? = null

    private val discoverConnection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {
            discoverService = null
        }

        // The service gets its context and listener before initService, and discovery starts as
        // soon as the binding is up.
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            discoverService = (binder as BLEDiscoverService.LocalBinder).getService()
            discoverService!!.context = this@Top_Lock_Activity
            discoverService!!.listener = this@Top_Lock_Activity
            discoverService!!.initService()
            discoverService!!.discoverDevice()
        }
    }

    private val unlockConnection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {
            unlockService = null
        }

        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            unlockService = (binder as MassUnlockService.LocalBinder).getService()
            // Only the listener is set here; unlocking waits for the user to press unlock_all.
            unlockService!!.callBack = this@Top_Lock_Activity
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_top_lock)
        findViewById<RecyclerView>(R.id.bike_list).adapter = adapter
        findViewById<View>(R.id.unlock_all).setOnClickListener {
            // A press does nothing while the list is empty or before the unlock service has bound.
            if (adapter.itemCount > 0 && unlockService != null) {
                discoverService?.stopDiscovery()
                // The service receives a copy of the rows, so rows the adapter gains later do not
                // change the list it works through.
                unlockService!!.startUnlock(ArrayList(adapter.getItems()))
            }
        }
        // BIND_AUTO_CREATE creates each service if it is not running; the connection objects above
        // take over once the bindings are up.
        bindService(Intent(this, BLEDiscoverService::class.java), discoverConnection, Context.BIND_AUTO_CREATE)
        bindService(Intent(this, MassUnlockService::class.java), unlockConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Listeners are cleared before unbinding, so the services keep no reference to this
        // activity after it is gone.
        discoverService?.listener = null
        discoverService?.stopDiscovery()
        unlockService?.callBack = null
        unbindService(discoverConnection)
        unbindService(unlockConnection)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The dialog flag is cleared whatever the result; discovery restarts only on RESULT_OK.
        discoverService?.isShowingBTDialog = false
        if (resultCode == Activity.RESULT_OK) discoverService?.discoverDevice()
    }

    override fun onDeviceFound(device: NearbyBike) {
        // Any device that is not TOP or AXA returns here, before the database lookup.
        if (device.lockType != LockType.TOP && device.lockType != LockType.AXA) return
        // bikeOf reads the database, so it runs in the background, and the adapter is touched only
        // back on the UI thread. A lock the database does not know comes back with isNewBike true
        // and is left out.
        doAsync {
            val data = NearByLocksFragment.bikeOf(device)
            uiThread { if (data?.isNewBike == false) adapter.addItem(data) }
        }
    }

    override fun onDiscoveryCompleted() {
        // Shows the adapter's row count, for example "3 locks found" after three known TOP or AXA
        // locks were added.
        status().text = "${adapter.itemCount} locks found"
    }

    // The lock callbacks behind these may come from a Bluetooth thread
    override fun onStartUnlock() = runOnUiThread {
        // The button stays disabled until onUnlockComplete, so a second press cannot start another
        // run while one is going.
        findViewById<View>(R.id.unlock_all).isEnabled = false
        status().text = ""
    }

    /**
     * Each step appends a line, so the status view builds up a running log of the unlock.
     */
    override fun onConnecting(bikeData: BikeData) = runOnUiThread { status().append("Connecting ${bikeData.name}\n") }

    override fun onUnlocked(bikeData: BikeData) = runOnUiThread { status().append("Unlocked ${bikeData.name}\n") }

    override fun onUnlockComplete(failedBikes: ArrayList<BikeData>) = runOnUiThread {
        findViewById<View>(R.id.unlock_all).isEnabled = true
        // Failed names are joined with a comma and a space, and a null name counts as empty;
        // failures named A and B give "Failed: A, B".
        status().append(if (failedBikes.isEmpty()) "Done" else "Failed: ${failedBikes.joinToString { it.name ?: "" }}")
    }

    private fun status() = findViewById<TextView>(R.id.unlock_status)
}
