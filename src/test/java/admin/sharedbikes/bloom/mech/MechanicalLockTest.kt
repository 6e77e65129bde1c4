/*
 * Drives the mechanical lock screens under Robolectric against the test server's bike list,
 * covering listing, adding, editing and input checks. setUp signs in a staff user and stores a
 * fixed location, which the add test expects to be copied onto the new lock. openList builds a
 * list activity and returns its RecyclerView once rows show. open takes the next started intent,
 * checks its target class and builds that activity from it, so it must follow the click that
 * started it. The last test repeats the flow on the same-named screen classes in the root package.
 */
package admin.sharedbikes.bloom.mech

import admin.sharedbikes.bloom.JobTest
import admin.sharedbikes.bloom.R
import admin.sharedbikes.bloom.activity.MechanicalLockActivity
import admin.sharedbikes.bloom.activity.MechanicalLockListActivity
import admin.sharedbikes.bloom.core.Preference
import android.app.Activity
import android.location.Location
import android.os.Looper
import android.preference.PreferenceManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Each form field is a wrapper view holding an EditText with id input, so the lookup goes by the
 * wrapper's id and then by input; either non-null assertion throws if its view is missing.
 */
private fun Activity.field(id: Int): EditText = findViewById<View>(id)!!.findViewById<EditText>(R.id.input)!!

/**
 * Reads the message text of every dialog shown so far in the test, not only the latest, so an in
 * check passes for any earlier dialog. A dialog without a message view gives the string null, from
 * toString on a null text.
 */
private fun dialogTexts() = ShadowDialog.getShownDialogs().map { it.findViewById<TextView>(android.R.id.message)?.text.toString() }

class MechanicalLockTest : JobTest() {
    @Before
    fun setUp() {
        signIn("staff@bloom.test", "staff-pass")
        val here = Location("gps")
        here.latitude = 52.38
        here.longitude = 4.9
        // The add test expects these coordinates, 52.38 and 4.9, on the saved lock, and the input
        // test blanks the stored value to reach the no-location dialog.
        Preference.instance.saveLocation(here)
    }

    private fun openList(screen: Class<out Activity> = MechanicalLockListActivity::class.java): RecyclerView {
        val list = Robolectric.buildActivity(screen).setup().get()
        val rows = list.findViewById<RecyclerView>(R.id.list)!!
        // Both visibility and a laid-out child are required, so callers can read
        // rows.getChildAt(0) at once.
        waitUntil { rows.visibility == View.VISIBLE && rows.childCount > 0 }
        return rows
    }

    private fun open(activity: Class<out Activity>): Activity {
        // Throws if nothing was started, and the class check fails if the click opened another
        // screen.
        val intent = nextStarted()!!
        assertEquals(activity.name, intent.component!!.className)
        return Robolectric.buildActivity(activity, intent).setup().get()
    }

    @Test
    fun listShowsOnlyMechanicalLocksOrTheEmptyText() {
        val rows = openList()
        // Only the one bike with lock_type mech is listed, named 108, though the server holds
        // other bikes.
        assertEquals(1, rows.adapter!!.itemCount)
        assertEquals("108", rows.getChildAt(0).findViewById<TextView>(R.id.lockName)!!.text.toString())

        // With every mech bike removed, tapping the error text loads again; nothing is left, so
        // the text shows and the list is hidden.
        server.bikes.removeIf { it.lock_type == "mech" }
        val error = (rows.context as Activity).findViewById<TextView>(R.id.errorText)!!
        error.performClick()
        waitUntil { error.text.startsWith("There is no mechanical lock") }
        assertEquals(View.GONE, rows.visibility)
    }

    @Test
    fun plusOpensAddModeAndSavingAddsTheLock() {
        val list = openList().context as Activity
        list.findViewById<View>(R.id.fabAdd)!!.performClick()
        val lock = open(MechanicalLockActivity::class.java)
        val update = lock.findViewById<TextView>(R.id.update)!!
        assertEquals("Add Lock", update.text.toString())
        // In add mode the update button reads Add Lock and the button container is hidden.
        assertEquals(View.GONE, lock.findViewById<View>(R.id.button_container)!!.visibility)

        lock.field(R.id.bike_no).setText("150")
        lock.field(R.id.mac_txt).setText("9911")
        update.performClick()
        waitUntil { server.bikes.any { it.name == "150" } && ShadowToast.getTextOfLatestToast() != null }
        val added = server.bikes.first { it.name == "150" }
        // Besides the typed number and code, the saved lock gets type mech, model Mechanical Lock
        // and the location stored in setUp.
        assertEquals(listOf("mech", "9911", "Mechanical Lock", 52.38, 4.9), listOf(added.lock_type, added.unlock_code, added.model, added.latitude, added.longitude))
        assertEquals("Lock added successfully", ShadowToast.getTextOfLatestToast())
        // The screen is expected to finish only after 300 ms of main looper time have passed
        // following the toast.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300))
        assertTrue(lock.isFinishing)
        val rows = openList()
        // A fresh list activity shows the new lock beside 108; comparing sets ignores row order.
        waitUntil { rows.childCount == 2 }
        assertEquals(setOf("108", "150"), (0..1).map { rows.getChildAt(it).findViewById<TextView>(R.id.lockName)!!.text.toString() }.toSet())
    }

    @Test
    fun rowOpensEditModeAndSavingUpdatesTheLock() {
        openList().getChildAt(0).performClick()
        val lock = open(MechanicalLockActivity::class.java)
        // Edit mode prefills the stored unlock code and makes the bike number field unfocusable,
        // so the number cannot change.
        assertEquals("4812", lock.field(R.id.mac_txt).text.toString())
        assertFalse(lock.field(R.id.bike_no).isFocusable)

        lock.field(R.id.dicription).setText("Front gate")
        lock.field(R.id.mac_txt).setText("5523")
        lock.findViewById<View>(R.id.update)!!.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Lock data updated successfully", ShadowToast.getTextOfLatestToast())
        // Bike id 8 is the one behind row 108: its name stays while description and unlock code
        // take the typed values.
        val bike = server.bikes.first { it.id == 8 }
        assertEquals(listOf("108", "Front gate", "5523"), listOf(bike.name, bike.description, bike.unlock_code))
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300))
        assertTrue(lock.isFinishing)
    }

    @Test
    fun emptyNumberOrNoLocationSendsNothingAndServerErrorsAreShown() {
        // Built with no intent, the screen is in add mode; count records the bike total so the end
        // can show that no tap added one.
        val lock = Robolectric.buildActivity(MechanicalLockActivity::class.java).setup().get()
        val count = server.bikes.size
        val update = lock.findViewById<View>(R.id.update)!!
        update.performClick()
        // An empty bike number fails on the form first: the field shows Required and the location
        // check is not reached, so no dialog appears.
        assertEquals("Required", lock.field(R.id.bike_no).error.toString())
        assertFalse("Location not available" in dialogTexts())

        lock.field(R.id.bike_no).setText("101")
        update.performClick()
        // 101 already exists on the server, so the refusal comes back as dialog text.
        waitUntil { "Bike number 101 is already in use" in dialogTexts() }

        // An empty string under the last-known-location key leaves no usable location, so the next
        // tap stops at the location dialog.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Preference.prefLastKnownLocation, "").commit()
        update.performClick()
        assertTrue("Location not available" in dialogTexts())
        // One second of idle time gives any stray request room to land before the bike count is
        // compared.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertEquals(count, server.bikes.size)
    }

    @Test
    fun olderScreensListAddAndEditAsTheirTwinsDo() {
        // The root package holds activities with the same names as those under activity, and they
        // must list, add and edit alike.
        val rows = openList(admin.sharedbikes.bloom.MechanicalLockListActivity::class.java)
        assertEquals(1, rows.adapter!!.itemCount)
        (rows.context as Activity).findViewById<View>(R.id.fabAdd)!!.performClick()
        assertEquals("Add Lock", open(admin.sharedbikes.bloom.MechanicalLockActivity::class.java).findViewById<TextView>(R.id.update)!!.text.toString())

        rows.getChildAt(0).performClick()
        val lock = open(admin.sharedbikes.bloom.MechanicalLockActivity::class.java)
        assertEquals("4812", lock.field(R.id.mac_txt).text.toString())
        lock.field(R.id.dicription).setText("Side door")
        lock.findViewById<View>(R.id.update)!!.performClick()
        // Here the edit is checked through the server record rather than a toast.
        waitUntil { server.bikes.first { it.id == 8 }.description == "Side door" }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300))
        assertTrue(lock.isFinishing)
    }
}
