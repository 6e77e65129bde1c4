/*
 * Drives the OmniLock-type (BLOOM1, BLOOM2, KKSLOCK) and AXA lock screens under Robolectric,
 * opening each activity with a bike row from the server turned into Gson JSON under "bikedata".
 * Most tests build an OmniLockDevice or AxaLockDevice with the bike's MAC and wait for the screen
 * to connect. They then unlock from the screen or its lock object. They check the LoadingDialog's
 * text and animation name and the server's "unlocked" and "locked" service logs. Because ready()
 * pauses the Choreographer, virtual time moves only when until() idles the main looper, so every
 * wait goes through until(). Tests also check that the device recorded no rejected frames and that
 * edits made on a screen reach both the server and DataManager's lock store.
 */
package admin.sharedbikes.bloom.locksb

import admin.sharedbikes.bloom.JobTest
import admin.sharedbikes.bloom.R
import admin.sharedbikes.bloom.activity.AxaERL2LockActivity
import admin.sharedbikes.bloom.activity.BL10LockActivity
import admin.sharedbikes.bloom.activity.OmniCableLockActivity
import admin.sharedbikes.bloom.activity.OmniLockActivity
import admin.sharedbikes.bloom.api.bikelist.BikeData
import admin.sharedbikes.bloom.core.Preference
import admin.sharedbikes.bloom.core.enum_.BloomAnimations
import admin.sharedbikes.bloom.core.utils.dialog.LoadingDialog
import admin.sharedbikes.bloom.database.DataManager
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import standin.locks.AxaLockDevice
import standin.locks.LockDevice
import standin.locks.OmniLockDevice
import java.time.Duration

/** BLOOM1, BLOOM2, KKSLOCK (OmniLock) and AXA lock screens, opened as their rows open them. */
class OmniAxaLockTest : JobTest() {
    /**
     * Animation name the LoadingDialog carries on success, compared together with the text as the
     * pair dialog() returns.
     */
    private val done = BloomAnimations.DONE.value

    @Before
    fun ready() {
        // A looping dialog animation would otherwise move the clock on with every frame; here until() moves it.
        ShadowChoreographer.setPaused(true)
        // Runs before each test, after frames are paused and before any screen is built:
        // LockDevice.phoneReady(), then a staff sign-in, then a saved location in Preference.
        LockDevice.phoneReady()
        signIn("staff@bloom.test", "staff-pass")
        Preference.instance.saveLocation(Location("gps").apply { latitude = 52.38; longitude = 4.9 })
    }

    /**
     * Each poll first moves the main looper 5 ms of virtual time on, so delayed posts due in that
     * window run, and then evaluates the condition; the parameter named done hides the animation
     * field of the same name inside this body.
     */
    private fun until(done: () -> Boolean) = waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5)); done() }

    /** The bike as the row hands it on: BikeData as Gson JSON in "bikedata". */
    private fun bike(id: Int) = Gson().fromJson(Gson().toJson(server.bikes.first { it.id == id }), BikeData::class.java)

    /**
     * setup() takes the activity through create, start and resume, so the screen reads the
     * "bikedata" extra in onCreate just as when a row starts it.
     */
    private fun <T : Activity> open(c: Class<T>, b: BikeData): T = Robolectric.buildActivity(c, Intent(app, c).putExtra("bikedata", Gson().toJson(b))).setup().get()

    /** Text and animation of the LoadingDialog shown, if any. */
    private fun Activity.dialog() = fragmentManager.fragments.filterIsInstance<LoadingDialog>().lastOrNull()?.view?.let {
        // Gives a pair of the loadingText text and the animation view's animationName field, read
        // by reflection; it is null while no LoadingDialog with a created view is attached, which
        // is how waits detect the dialog closing.
        it.findViewById<TextView>(R.id.loadingText)!!.text.toString() to ReflectionHelpers.getField<String>(it.findViewById(R.id.animation_view), "animationName")
    }

    /**
     * Each form row is a container whose EditText has id R.id.input, so the row's id selects the
     * field.
     */
    private fun Activity.field(id: Int) = findViewById<View>(id)!!.findViewById<EditText>(R.id.input)!!

    private fun Activity.click(id: Int) = findViewById<View>(id)!!.performClick()

    /**
     * Gives the bike_id of each server service log with this action, in log order; tests compare
     * whole lists, so an extra or duplicate entry fails them.
     */
    private fun logs(action: String) = server.serviceLogs.filter { it["action"].asString == action }.map { it["bike_id"].asString }

    /** Opens an OmniLock screen on its stand-in lock, waits for the connection and unlocks. */
    private fun <T : Activity> unlock(c: Class<T>, id: Int, dev: OmniLockDevice): T {
        val a = open(c, bike(id))
        // Waits for the device's authentication and for the connecting dialog to close before
        // tapping, so the tap reaches a connected lock.
        until { dev.authenticated && a.dialog() == null }
        a.click(R.id.unlock)
        // Success needs both parts of the pair: the text "Unlocked" and the done animation.
        until { a.dialog() == "Unlocked" to done }
        // The exact one-item list means exactly one "unlocked" log for this bike, e.g. ["4"] for
        // bike 4.
        until { logs("unlocked") == listOf("$id") }
        assertTrue(dev.rejected.isEmpty())
        return a
    }

    @Test
    fun bloom1ScreenUnlocksAndReportsALockClosedByHand() {
        val dev = OmniLockDevice("D0:4C:A2:00:01:04")
        val a = unlock(OmniLockActivity::class.java, 4, dev)
        assertEquals(listOf("104", dev.mac, "BLOOM1"), listOf(R.id.bike_no, R.id.mac_txt, R.id.model_txt).map { a.field(it).text.toString() })
        assertFalse(dev.locked)
        // Counting first makes the wait below pass only on a "locked" log added after lockItself,
        // not on one already there.
        val locked = logs("locked").size
        dev.lockItself()
        until { logs("locked").size > locked }
    }

    @Test
    fun bloom2ScreenShowsLockedAfterItsUnlock() {
        val dev = OmniLockDevice("D0:4C:A2:00:01:05", "BLOOM2")
        val a = unlock(OmniCableLockActivity::class.java, 5, dev)
        dev.lockItself()
        // The screen must show "Locked" and the server must have logged bike 5 as locked; either
        // alone keeps the wait going.
        until { a.dialog()?.first == "Locked" && logs("locked").contains("5") }
    }

    @Test
    fun bl10ScreenUnlocksAndUpdatesItsLockAsBl10() {
        val dev = OmniLockDevice("D0:4C:A2:00:01:06", "KKSLOCK")
        DataManager.Lock.saveLock(bike(6))
        val a = unlock(BL10LockActivity::class.java, 6, dev)
        a.field(R.id.dicription).setText("Moved to the rack")
        a.click(R.id.update)
        until { ShadowToast.getTextOfLatestToast() == "Lock data updated successfully" }
        val b = server.bikes.first { it.id == 6 }
        // The update must write lock_type "bl10", the typed description, and keep the name "106"
        // on the server record.
        assertEquals(listOf("bl10", "Moved to the rack", "106"), listOf(b.lock_type, b.description, b.name))
        assertEquals("Moved to the rack", DataManager.Lock.getBike(dev.mac)!!.description)
    }

    @Test
    fun newBloom1IsAddedFromItsScreen() {
        // A row with only a MAC and a lock type, with no server id, opens the screen in add mode.
        val row = BikeData().apply { macAddress = "D0:4C:A2:00:09:01"; lockType = "omni" }
        val a = open(OmniLockActivity::class.java, row)
        assertEquals(View.GONE, a.findViewById<View>(R.id.button_container)!!.visibility)
        a.field(R.id.bike_no).setText("301")
        a.field(R.id.dicription).setText("Rack 3")
        a.click(R.id.update)
        until { ShadowToast.getTextOfLatestToast() == "Lock added successfully" }
        // The new server record is found by its MAC, since the row had no id.
        val b = server.bikes.first { it.mac_address == row.macAddress }
        assertEquals(listOf("301", "omni", "BLOOM1", "Rack 3"), listOf(b.name, b.lock_type, b.model, b.description))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.button_container)!!.visibility)
        assertEquals("301", DataManager.Lock.getBike(row.macAddress)!!.name)
    }

    @Test
    fun olderBloom1ScreenStartedDirectlyUnlocks() {
        val dev = OmniLockDevice("D0:4C:A2:00:01:04")
        // The root-package OmniLockActivity, not the imported activity-package one, started with
        // the same extra.
        val a = open(admin.sharedbikes.bloom.OmniLockActivity::class.java, bike(4))
        until { dev.authenticated && a.dialog() == null }
        a.click(R.id.unlock)
        until { a.dialog() == "Unlocked" to done }
        assertFalse(dev.locked)
    }

    @Test
    fun axaScreenUnlocksWithTheCloudEkeyAndReportsALockClosedByHand() {
        val dev = AxaLockDevice("D0:4C:A2:00:01:07", "c8f1a2b3d4e5")
        val a = open(AxaERL2LockActivity::class.java, bike(7))
        // Calls dev.advertise() on every 5 ms step until it returns more than zero.
        until { dev.advertise() > 0 }
        until { dev.ekey.size == 6 && a.dialog() == null }
        // The device's six ekey parts, joined with "-" and lowercased, must equal the first AXA
        // record the server holds, so the unlock uses the key handed out by the server.
        assertEquals(server.axaLocks[0].ekey, dev.ekey.joinToString("-").toLowerCase())
        a.click(R.id.unlock)
        until { a.dialog() == "Unlocked" to done }
        until { logs("unlocked") == listOf("7") }
        assertFalse(dev.locked)
        val locked = logs("locked").size
        dev.lockItself()
        until { logs("locked").size > locked }
        assertTrue(dev.rejected.isEmpty())
        // The lock drops the link: the next unlock connects again and does the ekey handshake afresh
        dev.drop()
        // The screen must see the drop before the tap, so the unlock below has to reconnect first.
        until { !dev.connected }
        a.click(R.id.unlock)
        until { dev.ekey.size == 6 && !dev.locked }
        // Unlocks that use up the passkeys before the new ekey arrives
        repeat(31) { a.lock!!.unlock() }
    }

    @Test
    fun axaLockNeverSeenEndsInTryAgainAndUnlockTriesAgain() {
        val dev = AxaLockDevice("D0:4C:A2:00:01:07", "c8f1a2b3d4e5")
        val a = open(AxaERL2LockActivity::class.java, bike(7))
        // Thirty virtual seconds with no advertising let the screen's connection attempt give up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        until { a.dialog()?.first == "CONNECTION_ERROR" }
        // The failure shows as the CONNECTION_ERROR text with the TRY_AGAIN animation.
        assertEquals("CONNECTION_ERROR" to BloomAnimations.TRY_AGAIN.value, a.dialog())
        // The tap starts a new attempt; advertising only from here on shows that this attempt, not
        // the first, reaches the lock.
        a.click(R.id.unlock)
        until { dev.advertise() > 0 }
        until { a.dialog() == "Unlocked" to done }
        assertFalse(dev.locked)
    }

    /** OmniLock's frames: the stand-in rejects a wrong checksum or key stream. */
    @Test
    fun omniFramesPassTheLocksChecks() {
        val dev = OmniLockDevice("D0:4C:A2:00:01:04", mapKey = false)
        val a = open(OmniLockActivity::class.java, bike(4))
        // a.lock is the screen's lock object; later steps call it directly, skipping the buttons.
        until { a.lock!!.isConnected() }
        // Four closings, each followed by 100 ms of virtual time so the screen can handle each
        // frame before the next.
        repeat(4) { dev.lockItself(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
        // Waits for exactly one keep-alive counted by the device.
        until { dev.keepAlives == 1 }
        a.lock!!.unlock()
        until { !dev.locked }
        assertTrue(dev.rejected.isEmpty())
        // The lock let go of is taken again
        a.lock!!.disconnect()
        // Both sides are awaited: the device must see the link close before connect() is called,
        // and after it the device must be connected and authenticated and the screen's lock must
        // report connected.
        until { !dev.connected }
        a.lock!!.connect()
        until { dev.connected && dev.authenticated && a.lock!!.isConnected() }
    }
}
