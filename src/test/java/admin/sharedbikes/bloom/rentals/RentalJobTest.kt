/*
 * Tests ending open rentals from MainActivity's list: the bike is found over Bluetooth, the detail
 * screen takes an admin charge, and a search can time out or fail. openRentals signs in, prepares
 * the phone and waits until the list has one row and no OkHttp call is running. endFirst taps that
 * row and confirms the dialog, so openRentals must come first. searchOnClock swaps RxJava's
 * computation scheduler for a TestScheduler, so 30 s timeouts pass through advanceTimeBy, and it
 * resets the hooks afterwards even on failure.
 */
package admin.sharedbikes.bloom.rentals

import admin.sharedbikes.bloom.App
import admin.sharedbikes.bloom.JobTest
import admin.sharedbikes.bloom.R
import admin.sharedbikes.bloom.activity.MainActivity
import admin.sharedbikes.bloom.activity.OpenRentalDetailActivity
import admin.sharedbikes.bloom.core.utils.dialog.LoadingDialog
import android.app.Activity
import android.content.DialogInterface
import android.location.LocationManager
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import okhttp3.OkHttpClient
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.locks.LockDevice
import standin.locks.OmniLockDevice
import rx.plugins.RxJavaHooks
import rx.schedulers.TestScheduler
import java.time.Duration
import java.util.concurrent.TimeUnit

/** Rows of a RecyclerView after one layout pass. */
fun RecyclerView.row(i: Int): View {
    // Measuring and laying out at 1000 by 4000 px creates the holder for position i without a
    // window; the call throws if i is still off screen.
    measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1000, 4000)
    return findViewHolderForAdapterPosition(i)!!.itemView
}

fun Activity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

/** The text of the LoadingDialog the activity shows. */
fun Activity.loading() = fragmentManager.fragments.filterIsInstance<LoadingDialog>().lastOrNull()?.view?.findViewById<TextView>(R.id.loadingText)?.text?.toString()

/** Slow answers get 30 s. */
abstract class AreaTest : JobTest() {
    // Every until waits up to 30000 ms.
    fun until(done: () -> Boolean) = waitUntil(30000, done)
}

class RentalJobTest : AreaTest() {
    private fun openRentals(turned: Boolean = false): MainActivity {
        signIn("campus@bloom.test", "campus-pass")
        LockDevice.phoneReady()
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        // the phone is turned before the rentals arrive: the first screen's answers come after its view is gone
        if (turned) screen.recreate()
        val main = screen.get()
        // it loads twice (onViewCreated and onResume); the user taps once both answers are in
        until { main.findViewById<RecyclerView>(R.id.deviceList)?.adapter?.itemCount == 1 && (App.retrofit!!.callFactory() as OkHttpClient).dispatcher().runningCallsCount() == 0 }
        // Runs work posted by the answers before the row is used.
        shadowOf(Looper.getMainLooper()).idle()
        return main
    }

    private fun endFirst(main: MainActivity) {
        main.findViewById<RecyclerView>(R.id.deviceList)!!.row(0).performClick()
        // The row tap is expected to show an AlertDialog, and its positive button starts the
        // search.
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun endsARentalFoundOverBluetooth() {
        val main = openRentals()
        val row = main.findViewById<RecyclerView>(R.id.deviceList)!!.row(0)
        assertEquals("201", row.findViewById<TextView>(R.id.txtBikeName)!!.text)
        assertEquals("Cas Rider", row.findViewById<TextView>(R.id.txtUserName)!!.text)
        endFirst(main)
        // The loading dialog shows the search text until the bike is found.
        assertEquals("Searching device\nPlease make sure the bike is nearby", main.loading())
        val bike = OmniLockDevice("D0:4C:A2:00:02:01")
        // Advertising on each poll keeps the bike visible until the scan finds it and the detail
        // screen starts.
        until { bike.advertise() > 0 }
        val started = nextStarted()!!
        assertEquals(OpenRentalDetailActivity::class.java.name, started.component!!.className)
        val detail = Robolectric.buildActivity(OpenRentalDetailActivity::class.java, started).setup().get()
        val charge = detail.findViewById<TextView>(R.id.textChargeAmount)!!
        // The charge field fills once the rental details load, and the rest of the screen is read
        // after that.
        until { charge.text.isNotEmpty() }
        assertEquals("Cas Rider", detail.text(R.id.textUserName))
        assertEquals("cas@rider.test", detail.text(R.id.textUserEmail))
        assertEquals(1, detail.findViewById<RecyclerView>(R.id.previousTripList)!!.adapter!!.itemCount)
        assertEquals(View.GONE, detail.findViewById<View>(R.id.textNoHistoryError)!!.visibility)
        // The charge field stays disabled until textChangeRentalCharge is tapped.
        assertTrue(!charge.isEnabled)
        detail.findViewById<View>(R.id.textChangeRentalCharge)!!.performClick()
        assertTrue(charge.isEnabled)
        // -1 is rejected on the screen with a toast, and the rental stays open.
        charge.text = "-1"
        detail.findViewById<View>(R.id.buttonSubmit)!!.performClick()
        until { ShadowToast.getTextOfLatestToast() == "Enter a valid charge amount" }
        charge.text = "3.25"
        detail.findViewById<View>(R.id.buttonSubmit)!!.performClick()
        // The screen finishes on success, and the rental is then checked on the server.
        until { detail.isFinishing }
        assertEquals("Rental ended successfully", ShadowToast.getTextOfLatestToast())
        val rental = server.rentals.first { it.rental_id == "r-2001" }
        assertTrue(rental.ended)
        assertEquals("3.25", rental.admin_charge_amount)
        // The pre-lock code saved with the ended rental is 24 characters once trimmed.
        assertEquals(24, rental.pre_lock_code.trim().length)
        // fab loads the list again, and with the only rental ended none remain.
        main.findViewById<View>(R.id.fab)!!.performClick()
        until { main.text(R.id.errorText) == "No open rentals" }
    }

    /** Opens the rentals and asks to end the first on a test clock for RxJava's computation scheduler. */
    private fun searchOnClock(job: (TestScheduler, MainActivity) -> Unit) {
        val clock = TestScheduler()
        // RxAndroidBle reads the time from the computation scheduler too; it throttles scans in the first 30 s of its clock.
        RxJavaHooks.setOnComputationScheduler { clock }
        try {
            val main = openRentals()
            // Jumping a day moves the clock well past RxAndroidBle's first 30 s, so scans are not
            // throttled.
            clock.advanceTimeBy(1, TimeUnit.DAYS)
            endFirst(main)
            job(clock, main)
        } finally {
            // Restores the normal scheduler for later tests even when an assertion throws.
            RxJavaHooks.reset()
        }
    }

    @Test
    fun aBikeNeverFoundShowsDeviceNotFound() = searchOnClock { clock, main ->
        clock.advanceTimeBy(30, TimeUnit.SECONDS)
        // With no device advertising, 30 s on the test clock end the search with Device not found.
        // The detail screen does not start and the rental is not ended.
        assertEquals("Device not found", main.loading())
        assertEquals(null, nextStarted())
        assertTrue(server.rentals.none { it.ended })
        // The phone is turned while the message shows; it still goes after 3 s
        main.recreate()
        // Main looper time, not the test clock, removes the message after 3 s, even across
        // recreate.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(null, main.loading())
    }

    @Test
    fun aSecondSearchKeepsItsOwnTimeout() = searchOnClock { clock, main ->
        val bike = OmniLockDevice("D0:4C:A2:00:02:01")
        until { bike.advertise() > 0 }
        assertEquals(OpenRentalDetailActivity::class.java.name, nextStarted()!!.component!!.className)
        // The second search starts 20 s after the first began. Another 10 s puts the first
        // search's 30 s mark behind, yet the second still shows its search text, so each search
        // keeps its own timeout.
        clock.advanceTimeBy(20, TimeUnit.SECONDS)
        endFirst(main)
        clock.advanceTimeBy(10, TimeUnit.SECONDS)
        assertEquals("Searching device\nPlease make sure the bike is nearby", main.loading())
        until { bike.advertise() > 0 }
        assertEquals(OpenRentalDetailActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun aFailedSearchOrLoadEndsTheSpinner() {
        // turned recreates the screen before the answers arrive, so the spinner is checked on the
        // new activity.
        val main = openRentals(turned = true)
        // Location off: the scan fails as it starts, and its message goes after 3 s
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        endFirst(main)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(null, main.loading())
        // With the server stopped, fab's reload fails with the connect message and leaves no
        // loading dialog.
        server.stop()
        main.findViewById<View>(R.id.fab)!!.performClick()
        until { main.text(R.id.errorText) == "Failed to connect to server, Please try again" }
        assertEquals(null, main.loading())
    }
}
