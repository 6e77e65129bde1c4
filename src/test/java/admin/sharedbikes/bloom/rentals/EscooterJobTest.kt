/*
 * Tests the e-scooter screens against the test server: the IOT device list with its battery filter
 * and map, the scooter tab in MainActivity, and the commands sent from EscooterActivity.
 * AreaTest's until gives each wait 30 s. pull turns the spinner on and calls SwipeRefreshLayout's
 * private listener by reflection. scooter builds EscooterActivity from an intent with fixed
 * extras, and tap clicks a button, moves the main looper 2 s and waits for an exact toast. The
 * server's scooterActions, serviceLogs and scooterStatusChecks are read after the taps to check
 * what was sent.
 */
package admin.sharedbikes.bloom.rentals

import admin.sharedbikes.bloom.R
import admin.sharedbikes.bloom.activity.EscooterActivity
import admin.sharedbikes.bloom.activity.IOTDeviceActivity
import admin.sharedbikes.bloom.activity.MainActivity
import admin.sharedbikes.bloom.core.Preference
import admin.sharedbikes.bloom.fragment.NearbyEscootersFragment
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.support.design.widget.BottomNavigationView
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.SeekBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.locks.LockDevice
import java.time.Duration
import kotlin.concurrent.thread

class EscooterJobTest : AreaTest() {
    /**
     * Counts adapter items rather than laid-out children, and gives 0 before an adapter is set.
     */
    private fun RecyclerView.count() = adapter?.itemCount ?: 0

    /** A pull to refresh: the spinner shows and the layout's listener runs. */
    private fun SwipeRefreshLayout.pull() {
        // The spinner is switched on first because the tests then wait for the screen to switch it
        // off when its answer arrives.
        isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(this) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    @Test
    fun listsScootersUnderTheBatteryThresholdAndOpensOne() {
        signIn("staff@bloom.test", "staff-pass")
        // a scooter without a position is listed but gets no marker
        server.scooters[0].latitude = null
        // IOTDeviceActivity is built directly, outside MainActivity.
        val iot = Robolectric.buildActivity(IOTDeviceActivity::class.java).setup().get()
        val list = iot.findViewById<RecyclerView>(R.id.escooterList)!!
        // The googleMap null checks let this wait run before the map is ready; three rows with two
        // markers reflect the scooter without latitude.
        until { list.count() == 3 && iot.googleMap?.markers?.size == 2 }
        val seek = iot.findViewById<SeekBar>(R.id.seek_percent)!!
        // Setting progress only updates the range label. The list filters in onStopTrackingTouch,
        // which the test calls through the shadow's listener.
        seek.progress = 50
        assertEquals("50", iot.text(R.id.txt_battery_range_end))
        shadowOf(seek).onSeekBarChangeListener.onStopTrackingTouch(seek)
        // At 50 % one scooter remains, the E-trike at 18 %.
        until { list.count() == 1 }
        // a pull to refresh keeps the filter and stops its spinner when the answer is in
        val refresh = iot.findViewById<SwipeRefreshLayout>(R.id.refresh)!!
        // The refresh must keep the 50 % filter: one row and one marker stay.
        refresh.pull()
        until { !refresh.isRefreshing }
        assertEquals(1, list.count())
        assertEquals(1, iot.googleMap!!.markers.size)
        val row = list.row(0)
        assertEquals("E-trike", row.findViewById<android.widget.TextView>(R.id.text_escooter_type)!!.text)
        assertEquals("18%", row.findViewById<android.widget.TextView>(R.id.text_escooter_battery)!!.text)
        // The row opens EscooterActivity with imei and id extras as strings.
        row.performClick()
        val details = nextStarted()!!
        assertEquals(EscooterActivity::class.java.name, details.component!!.className)
        assertEquals("860000000000003", details.getStringExtra("imei"))
        assertEquals("9", details.getStringExtra("id"))
        // The navigate icon starts a view intent for a directions URL with the scooter's position
        // as destination and the comma escaped.
        row.findViewById<View>(R.id.icon_navigate)!!.performClick()
        val maps = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, maps.action)
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=52.366%2C4.885", maps.dataString)
        // Minimising the map hides its layout and shows the minimised label.
        iot.findViewById<View>(R.id.img_min_map)!!.performClick()
        assertEquals(View.GONE, iot.findViewById<View>(R.id.lay_map)!!.visibility)
        assertEquals(View.VISIBLE, iot.findViewById<View>(R.id.txt_map_minimised)!!.visibility)
        // No scooter is at 10 % or less: the list and the map empty
        seek.progress = 10
        shadowOf(seek).onSeekBarChangeListener.onStopTrackingTouch(seek)
        until { list.count() == 0 }
        assertEquals(0, iot.googleMap!!.markers.size)
    }

    @Test
    fun aMarkerOnTheEscooterTabOpensItsScooterAndTheListRefreshes() {
        signIn("staff@bloom.test", "staff-pass")
        // S-1 has no position yet: it is listed but gets no marker
        server.scooters[0].latitude = null
        // MainActivity needs the phone, the network location provider and the bindings ready
        // before it is built.
        LockDevice.phoneReady()
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        serveBindings()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Selecting nearby_escooter makes currentFrag a NearbyEscootersFragment, whose map holds
        // the markers.
        main.findViewById<BottomNavigationView>(R.id.navigation)!!.selectedItemId = R.id.nearby_escooter
        until { main.findViewById<RecyclerView>(R.id.escooterList)?.count() == 3 && (main.currentFrag as? NearbyEscootersFragment)?.googleMap?.markers?.size == 2 }
        val map = (main.currentFrag as NearbyEscootersFragment).googleMap!!
        // The marker at latitude 52.369 belongs to the scooter whose imei the started intent must
        // carry.
        map.clickMarker(map.markers.first { it.position.latitude == 52.369 })
        assertEquals("860000000000002", nextStarted()!!.getStringExtra("imei"))

        // Pull to refresh: the indicator stops once the list is in
        val refresh = main.findViewById<SwipeRefreshLayout>(R.id.refresh)!!
        refresh.pull()
        until { !refresh.isRefreshing }
        // No scooter is at 10 % or less: the list and the map empty
        val seek = main.findViewById<SeekBar>(R.id.seek_percent)!!
        seek.progress = 10
        shadowOf(seek).onSeekBarChangeListener.onStopTrackingTouch(seek)
        until { main.findViewById<RecyclerView>(R.id.escooterList)!!.count() == 0 }
        // The map reference taken before the refresh must also have lost its markers.
        assertEquals(0, map.markers.size)
    }

    /**
     * Builds EscooterActivity without a list row. imei, name, type, battery 55, id and position go
     * in as extras, and the position is what img_nav uses for its link.
     */
    private fun scooter(imei: String, id: String) = Robolectric.buildActivity(EscooterActivity::class.java, Intent(app, EscooterActivity::class.java)
            .putExtra("imei", imei).putExtra("name", "S-$id").putExtra("type", "e-scooter").putExtra("battery", 55).putExtra("id", id)
            .putExtra("lat", 52.368).putExtra("longt", 4.888)).setup().get()

    /**
     * Two seconds of looper time let the screen's delayed steps run before the wait for the exact
     * toast.
     */
    private fun tap(a: EscooterActivity, id: Int, toast: String) {
        a.findViewById<View>(id)!!.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        until { ShadowToast.getTextOfLatestToast() == toast }
    }

    @Test
    fun aUserUnlocksAScooterAndTurnsItsLightOn() {
        signIn("staff@bloom.test", "staff-pass")
        val a = scooter("860000000000001", "7")
        assertEquals("860000000000001", a.text(R.id.text_escooter_imei))
        assertEquals("55%", a.text(R.id.text_escooter_battery))
        a.findViewById<View>(R.id.unlock)!!.performClick()
        // idle runs posted work first, then 2 s more pass before waiting for both the toast and a
        // service log.
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        until { ShadowToast.getTextOfLatestToast() == "Escooter unlocked" && server.serviceLogs.isNotEmpty() }
        assertFalse(server.scooters[0].locked)
        // A staff unlock leaves a service log with action unlocked and the bike id from the
        // intent.
        assertEquals("unlocked", server.serviceLogs[0].get("action").asString)
        assertEquals("7", server.serviceLogs[0].get("bike_id").asString)
        tap(a, R.id.light_on, "Escooter light on")
        assertTrue(server.scooters[0].lights)
        // Commands are recorded by action: unlock, then h_l_on for the light.
        assertEquals(listOf("unlock", "h_l_on"), server.scooterActions.map { it.get("action").asString })
        // a refused light command asks no lock status
        val checks = server.scooterStatusChecks
        tap(a, R.id.light_on, "The lights are already on")
        tap(a, R.id.lights_off, "Escooter light off")
        assertEquals(checks, server.scooterStatusChecks)
        // The nav icon builds its link from the intent's lat and longt extras.
        a.findViewById<View>(R.id.img_nav)!!.performClick()
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=52.368%2C4.888", nextStarted()!!.dataString)
    }

    @Test
    fun anAdminLocksThroughTheServiceAction() {
        signIn("admin@bloom.test", "admin-pass", admin = true)
        // before any location is stored the command goes without one
        tap(scooter("860000000000001", "7"), R.id.unlock, "Escooter unlocked")
        // The first command has no lat field, since no location was stored.
        assertFalse(server.scooterActions[0].has("lat"))
        // Once a location is saved, the lock command carries it as lat 52.36.
        Preference.instance.saveLocation(Location("gps").apply { latitude = 52.36; longitude = 4.88 })
        val a = scooter("860000000000002", "8")
        tap(a, R.id.lock, "Escooter locked")
        assertTrue(server.scooters[1].locked)
        assertEquals("52.36", server.scooterActions[1].get("lat").asString)
        // Locking a scooter that is already locked gets its own toast.
        tap(a, R.id.lock, "The scooter is already locked")
        // the scooter leaves the system once its unlock is served, before its status is checked: the error shows
        thread(isDaemon = true) {
            val end = System.currentTimeMillis() + 30000
            // Because of &&, removeIf runs only when scooterActions holds three entries. The check
            // runs under the server's lock, and the loop yields until it succeeds or 30 s pass.
            while (System.currentTimeMillis() < end && !synchronized(server) { server.scooterActions.size == 3 && server.scooters.removeIf { it.imei == "860000000000002" } }) Thread.yield()
        }
        a.findViewById<View>(R.id.unlock)!!.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Both the error toast and the end of the loading dialog are required, so a failed status
        // check must also end the spinner.
        until { ShadowToast.getTextOfLatestToast() == "No e-scooter with this IMEI" && a.loading() == null }
    }
}
