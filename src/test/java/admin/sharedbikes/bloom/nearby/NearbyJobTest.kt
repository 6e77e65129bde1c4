/*
 * Tests Bluetooth discovery of locks in the Nearby tab of MainActivity, the admin
 * BLDevicesActivity and the mass unlock screen. It also tests the name-to-type mapping of
 * BLEDiscoverService and the row binding of BloomLockRecyclerViewAdapter. Known locks are saved
 * through DataManager.Lock, and ready prepares phone, Bluetooth, network location provider and
 * bindings, so it must run before a screen or service is built. Lock devices advertise with an
 * rssi, and the tests wait for a positive return from advertise before expecting a screen to have
 * seen them. The Choreographer is paused for the whole class, so time moves only through idleFor
 * in later and tick.
 */
package admin.sharedbikes.bloom.nearby

import admin.sharedbikes.bloom.JobTest
import admin.sharedbikes.bloom.R
import admin.sharedbikes.bloom.activity.BLDevicesActivity
import admin.sharedbikes.bloom.activity.HomeActivity
import admin.sharedbikes.bloom.activity.MainActivity
import admin.sharedbikes.bloom.activity.RepublicLockActivity
import admin.sharedbikes.bloom.activity.TopLockActivity
import admin.sharedbikes.bloom.activity.Top_Lock_Activity
import admin.sharedbikes.bloom.adapters.BloomLockRecyclerViewAdapter
import admin.sharedbikes.bloom.api.bikelist.BikeData
import admin.sharedbikes.bloom.core.Preference
import admin.sharedbikes.bloom.database.DataManager
import admin.sharedbikes.bloom.lock.BLEDiscoverService
import admin.sharedbikes.bloom.lock.NearbyBike
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattService
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper.getMainLooper
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import java.time.Duration
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import standin.locks.AxaLockDevice
import standin.locks.LockDevice
import standin.locks.OmniLockDevice
import standin.locks.RepublicLockDevice
import standin.locks.TopLockDevice

/**
 * A 2000dp tall screen gives the RecyclerView room to lay out all the rows the tests count through
 * childCount.
 */
@Config(qualifiers = "h2000dp")
class NearbyJobTest : JobTest() {
    // An endless Lottie animation would otherwise move the clock on every idle
    @Before
    fun frames() = ShadowChoreographer.setPaused(true)

    /**
     * Saves the bikes through DataManager.Lock so the screens can match found MACs against them.
     * The admin test shows an unsaved MAC being reported but not listed.
     */
    fun known(vararg bikes: BikeData) = DataManager.Lock.saveLocks(bikes.toList())

    /**
     * With bluetooth false the adapter stays off, so the Nearby tab has to ask the user to enable
     * it.
     */
    fun ready(bluetooth: Boolean = true) {
        LockDevice.phoneReady()
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetooth)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        serveBindings()
    }

    /**
     * later moves main looper time in whole seconds where a screen's 30 s waits must pass; tick
     * moves 50 ms, enough for a frame.
     */
    fun later(s: Long) = shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(s))

    fun tick() = shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50))

    /** Shown rows, after a frame has laid them out. */
    fun shown(list: RecyclerView): Int { tick(); return list.childCount }

    /** What a row's views show ("-" when hidden). */
    fun texts(row: View) = listOf(R.id.bike_no_lbl, R.id.rssi_hint, R.id.voltage_hint, R.id.lock_status_hint, R.id.lockName, R.id.indicator)
            .map { row.findViewById<View>(it)!!.let { if (it.visibility != View.VISIBLE) "-" else (it as? TextView)?.text?.toString() ?: "o" } }

    /**
     * Keys each laid-out row by its MAC text, so the comparison ignores row order; two rows with
     * one MAC would collapse into one entry.
     */
    fun rows(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it) }.associate { it.findViewById<TextView>(R.id.mac_txt)!!.text.toString() to texts(it) }

    /**
     * Advertises only its given name bytes, with no GATT services and writes ignored, so any name
     * can be fed to a scan.
     */
    class Named(mac: String, override val name: String) : LockDevice(mac) {
        override val services = emptyList<BluetoothGattService>()
        override fun scanRecord() = ad(9, name.toByteArray())
        override fun onWrite(uuid: UUID, value: ByteArray) {}
    }

    @Test
    fun nearbyTabAsksForBluetoothThenListsKnownAndNewLocks() {
        signIn("staff@bloom.test", "staff-pass")
        // Two bikes are known. The AXA device at 01:07 is not saved, yet it still gets a row: the
        // known rows hide lockName while the AXA row shows it empty.
        known(BikeData(103, "103", "top", "D0:4C:A2:00:01:03"), BikeData(104, "104", "omni", "D0:4C:A2:00:01:04"))
        ready(bluetooth = false)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With Bluetooth off the activity starts the enable request for a result; the test grants
        // it by turning the adapter on before answering RESULT_OK.
        waitUntil { shadowOf(a).peekNextStartedActivityForResult() != null }
        val ask = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.action)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(a).receiveResult(ask, Activity.RESULT_OK, null)

        val devices = listOf(TopLockDevice("D0:4C:A2:00:01:03", duration = 12), OmniLockDevice("D0:4C:A2:00:01:04"), AxaLockDevice("D0:4C:A2:00:01:07", "c8f1a2b3d4e5"))
        // advertise is called for every device on each poll until all have returned a positive
        // value, so all keep advertising while the scan starts.
        waitUntil { devices.map { it.advertise() }.all { it > 0 } }
        val list = a.findViewById<RecyclerView>(R.id.bike_list)!!
        waitUntil { shown(list) == 3 }
        // Devices advertise at -60 unless given a value, as these expectations and the admin
        // test's location report show.
        val r = "RSSI\t:\t-60"
        // Top and omni rows show voltage and status read from the devices; the AXA row shows Nil
        // for both.
        assertEquals(mapOf("D0:4C:A2:00:01:03" to listOf("RING+", r, "Voltage\t:\t375", "Lock Status\t:\tClosed", "-", "o"),
                "D0:4C:A2:00:01:04" to listOf("BLOOM1", r, "Voltage\t:\t370", "Lock Status\t:\tClosed", "-", "o"),
                "D0:4C:A2:00:01:07" to listOf("AXA", r, "Voltage\t:\tNil", "Lock Status\t:\tNil", "", "o")), rows(list))

        (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<TextView>(R.id.mac_txt)!!.text == "D0:4C:A2:00:01:03" }.performClick()
        // Tapping the top lock's row opens TopLockActivity with a bikedata string extra containing
        // its MAC.
        val open = nextStarted()!!
        assertEquals(TopLockActivity::class.java.name, open.component!!.className)
        assertTrue(open.extras!!.getString("bikedata")!!.contains("D0:4C:A2:00:01:03"))

        // The refresh listener is read by reflection from SwipeRefreshLayout's private mListener
        // and called directly, in place of a pull gesture.
        val refresh = a.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)!!
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // A refresh empties the list and shows the searching animation.
        waitUntil { shown(list) == 0 }
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.animationView)!!.visibility)
        // After 30 s with no new advertisement the error text shows.
        later(30)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.errorText)!!.visibility)
    }

    @Test
    fun blDevicesListsKnownLocksForAdminAndSendsTheirPositions() {
        signIn("admin@bloom.test", "admin-pass", admin = true)
        // The Republic lock is known. The omni lock at 09:09 is not, so it is never listed but
        // still appears among the location reports.
        known(BikeData(101, "101", "republic", "D0:4C:A2:00:01:01"))
        Preference.instance.saveLocation(Location("gps").apply { latitude = 52.37; longitude = 4.89 })
        ready()
        // Admins reach BLDevicesActivity from HomeActivity's bl_devices button. The controller is
        // kept for the later pause, stop and destroy.
        Robolectric.buildActivity(HomeActivity::class.java).setup().get().findViewById<View>(R.id.bl_devices)!!.performClick()
        val screen = Robolectric.buildActivity(BLDevicesActivity::class.java, nextStarted()).setup()
        val a = screen.get()
        val republic = RepublicLockDevice("D0:4C:A2:00:01:01")
        // tick runs in every poll, so frames and posted work advance between advertisements; -70
        // is the rssi expected in the later report.
        waitUntil { tick(); republic.advertise(-70) > 0 }
        OmniLockDevice("D0:4C:A2:00:09:09").advertise()
        val list = a.findViewById<RecyclerView>(R.id.bike_list)!!
        waitUntil { shown(list) == 1 }
        // Republic rows show only the LOCK+DOCK name; RSSI, voltage, status, lockName and
        // indicator are all hidden.
        assertEquals(listOf("LOCK+DOCK", "-", "-", "-", "-", "-"), rows(list)["D0:4C:A2:00:01:01"])

        later(30)
        // After 30 s the screen sends each found device's MAC, the stored location and its rssi,
        // including the unlisted omni lock at -60.
        waitUntil { server.locationUpdates.isNotEmpty() }
        assertEquals(setOf("D0:4C:A2:00:01:01 52.37 4.89 -70", "D0:4C:A2:00:09:09 52.37 4.89 -60"),
                server.locationUpdates.map { o -> listOf("mac_address", "lat", "lng", "rssi").joinToString(" ") { o[it].asString } }.toSet())
        // Once the reports are sent, both the animation and the error text are hidden.
        assertEquals(View.GONE, a.findViewById<View>(R.id.animationView)!!.visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.errorText)!!.visibility)
        list.getChildAt(0).performClick()
        assertEquals(RepublicLockActivity::class.java.name, nextStarted()!!.component!!.className)
        // closing the screen lets go of the discovery service
        screen.pause().stop().destroy()
        // The activity's descoverDeviceConnection must be in the unbound list after destroy.
        assertTrue(a.descoverDeviceConnection in shadowOf(app).unboundServiceConnections)
    }

    @Test
    fun massUnlockOpensNearbyTopAndAxaLocksAndReportsTheSilentAndStuckOnesOnce() {
        signIn("staff@bloom.test", "staff-pass")
        // Three top locks, one AXA lock and one omni lock are known. 109's device stays silent and
        // 110's holds another key, so both are expected in the failure text, in that order.
        known(BikeData(103, "103", "top", "D0:4C:A2:00:01:03"), BikeData(110, "110", "top", "D0:4C:A2:00:01:10"), BikeData(107, "107", "axa", "D0:4C:A2:00:01:07"),
                BikeData(109, "109", "top", "D0:4C:A2:00:01:09"), BikeData(104, "104", "omni", "D0:4C:A2:00:01:04"))
        ready()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The ble_scanner menu item starts Top_Lock_Activity; MainActivity is paused and stopped
        // as it would be when covered.
        shadowOf(main.get()).clickMenuItem(R.id.ble_scanner)
        main.pause().stop()
        val a = Robolectric.buildActivity(Top_Lock_Activity::class.java, nextStarted()).setup().get()
        val top = TopLockDevice("D0:4C:A2:00:01:03")
        // Another key: it connects but refuses the unlock
        val stuck = TopLockDevice("D0:4C:A2:00:01:10", key = "OTHER_KEY")
        val axa = AxaLockDevice("D0:4C:A2:00:01:07", "c8f1a2b3d4e5")
        val silent = TopLockDevice("D0:4C:A2:00:01:09").apply { this.silent = true }
        // Devices advertise in stages, so the first rows are in before the rest arrive.
        waitUntil { tick(); top.advertise() > 0 }
        val list = a.findViewById<RecyclerView>(R.id.bike_list)!!
        waitUntil { shown(list) == 1 }
        stuck.advertise()
        waitUntil { shown(list) == 2 }
        // Five devices advertise in all but the list stops at 4; the test expects only top and AXA
        // locks to be unlocked.
        listOf(axa, silent, OmniLockDevice("D0:4C:A2:00:01:04")).forEach { it.advertise() }
        val status = a.findViewById<TextView>(R.id.unlock_status)!!
        waitUntil { shown(list) == 4 }
        // 30 s let the scan run out, after which the status shows the count.
        later(30)
        assertEquals("4 locks found", status.text.toString())

        a.findViewById<View>(R.id.unlock_all)!!.performClick()
        // Polls for up to 30 s. Each poll moves the clock 100 ms and advertises the AXA lock
        // again, until the status reports Failed or Done.
        waitUntil(30000) { shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100)); axa.advertise(); status.text.contains("Failed") || status.text.contains("Done") }
        assertEquals(false, top.locked)
        // The wrong key is refused: the device records the rejected write and stays locked.
        assertTrue(stuck.rejected.isNotEmpty() && stuck.locked)
        assertEquals(false, axa.locked)
        // The refused lock 110 and the silent lock 109 are each named once; the message shows the
        // whole status text on failure.
        assertTrue(status.text.toString(), status.text.endsWith("Failed: 110, 109"))
        // The silent lock comes into range after it was given up: its connect was dropped
        val text = status.text.toString()
        // Letting the silent lock answer and running 120 s must neither change the status nor
        // leave the device connected.
        silent.silent = false
        later(120)
        assertEquals(text, status.text.toString())
        assertTrue(!silent.connected)
    }

    @Test
    fun scanMapsNamesToLockTypesOncePerDiscovery() {
        ready()
        // The service runs on its own, with a bare activity as context. The listener records
        // name=type, adds + when broadcast data is non-empty, and keeps each NearbyBike in a set.
        val s = Robolectric.setupService(BLEDiscoverService::class.java)
        val found = mutableListOf<String>()
        val locks = HashSet<NearbyBike>()
        s.context = Robolectric.buildActivity(AppCompatActivity::class.java).create().get()
        s.listener = object : BLEDiscoverService.BLEDiscoverListener {
            override fun onDiscoveryCompleted() {}
            override fun onDeviceFound(device: NearbyBike) { locks += device; found += device.name + "=" + device.lockType + if (device.broadcastData.isEmpty()) "" else "+" }
        }
        s.initService()
        val names = listOf("A2B", "LINKA-0102", "FF123456780012R375", "FF12345678012R375", "BLOOM1", "BLOOM2", "KKSLOCK", "AXA:c8f1", "Phone", "bloom1", "A2B")
        // Eleven names go to ten MACs: i % 10 gives the last A2B the MAC of the first, so the same
        // device is seen twice.
        fun scan(unknown: Boolean) { found.clear(); s.discoverDevice(unknown); names.forEachIndexed { i, n -> Named("D0:4C:A2:00:03:%02X".format(i % 10), n).advertise() } }
        // With unknown false only names with a known type are reported, once each, in the order
        // advertised; the repeated A2B and unmatched names are left out.
        scan(false)
        // Broadcast data comes with the omni, omni cable, BL_10 and AXA locks, not with Republic,
        // LINKA or TOP.
        assertEquals(listOf("A2B=REPUBLIC", "LINKA-0102=LINKA", "FF123456780012R375=TOP", "BLOOM1=OMNI+", "BLOOM2=OMNI_CABLE+", "KKSLOCK=BL_10+", "AXA:c8f1=AXA+"), found)
        // With unknown true, the shorter FF name, Phone and lowercase bloom1 come back as UNKNOWN.
        // So BLOOM matching is case-sensitive, and the TOP pattern rejects the shorter name.
        scan(true)
        assertEquals(listOf("FF12345678012R375=UNKNOWN", "Phone=UNKNOWN", "bloom1=UNKNOWN"), found.filter { it.endsWith("UNKNOWN") })
        // Each lock once, though both scans found it
        assertEquals(10, locks.size)
    }

    @Test
    fun rowsReadTopNamesAndOmniBroadcasts() {
        // The adapter is built with a null argument, and rows are bound by hand into a bare
        // FrameLayout, without a RecyclerView.
        val adapter = BloomLockRecyclerViewAdapter(null)
        val parent = FrameLayout(Robolectric.buildActivity(AppCompatActivity::class.java).create().get())
        // Each call adds a bike with a fresh MAC, binds a new holder to the last position and
        // returns the name, RSSI, voltage and status texts.
        fun row(type: String, btName: String = "", broadcast: String = ""): List<String> {
            adapter.addItem(BikeData(lockType = type, macAddress = "M" + adapter.itemCount).apply { deviceBtName = btName; broadcastData = broadcast; rssi = -50 })
            val h = adapter.createViewHolder(parent, 0)
            adapter.bindViewHolder(h, adapter.itemCount - 1)
            return texts(h.itemView).subList(0, 4)
        }
        // Twenty-six zeros come before a six-character tail, and only the tail varies between
        // cases.
        val omni = "0".repeat(26)
        // For top locks the values come from the Bluetooth name. A name ending O360 gives Open and
        // 360, N360 gives Unknown, and a name too short for either gives Nil.
        assertEquals(listOf("RING+", "RSSI\t:\t-50", "Voltage\t:\t360", "Lock Status\t:\tOpen"), row("top", "FF123456780012O360"))
        assertEquals("Lock Status\t:\tUnknown", row("top", "FF123456780012N360")[3])
        assertEquals(listOf("Voltage\t:\tNil", "Lock Status\t:\tNil"), row("top", "FF12345678").subList(2, 4))
        // For omni locks the values come from the broadcast data. A BL10 row with the same data
        // still shows Nil, and Linka rows hide all three value fields.
        assertEquals(listOf("Voltage\t:\t370", "Lock Status\t:\tOpen"), row("omni", "BLOOM1", omni + "000172").subList(2, 4))
        assertEquals("Lock Status\t:\tUnknown", row("omni", "BLOOM1", omni + "020172")[3])
        assertEquals(listOf("BL10", "RSSI\t:\t-50", "Voltage\t:\tNil", "Lock Status\t:\tNil"), row("bl10", "KKSLOCK", omni + "000172"))
        assertEquals(listOf("Linka", "-", "-", "-"), row("linka", "LINKA-0102"))
    }
}
