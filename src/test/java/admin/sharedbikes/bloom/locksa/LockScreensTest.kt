/*
 * Each screen test signs in, opens a lock screen with a bike from the server's list or a
 * hand-built BikeData, and drives it through the lock device object for that MAC. It waits on the
 * main looper with waitUntil and idle. What the user saw is read from the dialog records in seen,
 * and what the app reported from the server's service logs. After each test every opened screen is
 * destroyed and the RxJava hooks are reset. The last test works on TOP packet classes and a
 * notification wrapper directly, without a screen.
 */
package admin.sharedbikes.bloom.locksa

import admin.sharedbikes.bloom.App
import admin.sharedbikes.bloom.JobTest
import admin.sharedbikes.bloom.R
import admin.sharedbikes.bloom.activity.LinkaLockActivity
import admin.sharedbikes.bloom.activity.RepublicLockActivity
import admin.sharedbikes.bloom.activity.TopLockActivity
import admin.sharedbikes.bloom.api.API
import admin.sharedbikes.bloom.api.bikelist.BikeData
import admin.sharedbikes.bloom.core.Preference
import admin.sharedbikes.bloom.core.utils.dialog.LoadingDialog
import admin.sharedbikes.bloom.database.DataManager
import admin.sharedbikes.bloom.view.LoginEditText
import android.app.Activity
import android.app.Fragment
import android.app.FragmentManager
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.support.design.widget.TextInputEditText
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.RadioGroup
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.galtavia.blelocker.library.packet.SendPacket
import com.galtavia.blelocker.library.protocol.ICloseListener
import com.galtavia.blelocker.library.protocol.packet.BuzzerPacket
import com.galtavia.blelocker.library.protocol.packet.ExitFactoryPacket
import com.galtavia.blelocker.library.protocol.packet.OpenLockPacket
import com.galtavia.blelocker.library.protocol.packet.UpdateKeyPacket
import com.galtavia.blelocker.library.protocol.response.NotifyCloseWrap
import com.galtavia.blelocker.library.utils.Global
import com.google.gson.Gson
import java.security.MessageDigest
import java.time.Duration
import java.util.Base64
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothLeScanner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import rx.plugins.RxJavaHooks
import rx.schedulers.TestScheduler
import standin.locks.LinkaLockDevice
import standin.locks.LockDevice
import standin.locks.RepublicLockDevice
import standin.locks.TopLockDevice

/** Republic, Linka and TOP lock screens, opened as a bike row opens them. */
class LockScreensTest : JobTest() {
    /**
     * Sets up a session on the server, a stored GPS location, and the LockDevice phone state that
     * the screen tests start from.
     */
    private fun signIn() {
        signIn("staff@bloom.test", "staff-pass")
        Preference.instance.saveLocation(Location("gps").apply { latitude = 52.37; longitude = 4.89 })
        LockDevice.phoneReady()
    }

    /**
     * Fetches the server's bike list through the app's Retrofit client and picks the bike with the
     * given id; first throws if there is none.
     */
    private fun bike(id: Int) = App.retrofit!!.create(API.Bike::class.java).getBikeList().execute().body()!!.data!!.first { it.id == id }

    /**
     * Kept so that leave can destroy each screen a test opened.
     */
    private val screens = mutableListOf<ActivityController<*>>()
    /**
     * For each screen, the text and animation name pairs its loading dialogs showed, in order.
     */
    private val seen = HashMap<Activity, MutableList<Pair<String, String?>>>()

    /** Opens a lock screen as a bike row does, noting what each LoadingDialog shows (text and animation file), new or updated. */
    private fun <T : Activity> open(cls: Class<T>, bike: BikeData): T =
            Robolectric.buildActivity(cls, Intent(app, cls).putExtra("bikedata", Gson().toJson(bike))).setup().also { screens += it }.get().also { a ->
                seen[a] = mutableListOf()
                // Watches the framework fragment manager, the same one shown reads. The false
                // argument leaves nested fragments unwatched.
                a.fragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
                    override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, b: Bundle?) {
                        seen[a]!! += dialog(v)
                        v.findViewById<TextView>(R.id.loadingText)!!.addTextChangedListener(object : TextWatcher {
                            // Posted, so the dialog is read on a later main-looper turn, after the
                            // code that changed the text has finished updating it.
                            override fun afterTextChanged(e: Editable?) { Handler(Looper.getMainLooper()).post { seen[a]!! += dialog(v) } }
                            override fun beforeTextChanged(c: CharSequence?, i: Int, j: Int, k: Int) {}
                            override fun onTextChanged(c: CharSequence?, i: Int, j: Int, k: Int) {}
                        })
                    }
                }, false)
            }

    /** The user leaves every screen, which lets go of its lock (the TOP client outlives a test). */
    @After
    fun leave() {
        // Reset first, so a test clock installed by a test does not run later tests' computation
        // work.
        RxJavaHooks.reset()
        screens.forEach { it.destroy() }
        // Lets the screens' teardown work on the main looper finish before the next test.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun click(a: Activity, id: Int) = a.findViewById<View>(id)!!.performClick()
    private fun field(a: Activity, id: Int) = a.findViewById<LoginEditText>(id)!!.text
    private fun type(a: Activity, id: Int, s: String) = a.findViewById<LoginEditText>(id)!!.findViewById<TextInputEditText>(R.id.input)!!.setText(s)
    /**
     * Advances the main looper's clock by s seconds, running whatever falls due.
     */
    private fun idle(s: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s))
    /**
     * Each entry reads as the action followed by the bike id, such as "unlocked 1".
     */
    private fun logs() = server.serviceLogs.map { it["action"].asString + " " + it["bike_id"].asString }
    /** The service log's actions with bike ids; they arrive in any order. */
    private fun assertLogs(vararg l: String) = assertEquals(l.sorted(), logs().sorted())
    /**
     * True once the app's logger has written m under its Bloom tag.
     */
    private fun logged(m: String) = ShadowLog.getLogsForTag("Bloom").any { it.msg == m }

    private fun dialog(v: View): Pair<String, String?> {
        // animationName is private in LottieAnimationView, so it is read by reflection.
        val anim = LottieAnimationView::class.java.getDeclaredField("animationName").apply { isAccessible = true }
        return v.findViewById<TextView>(R.id.loadingText)!!.text.toString() to anim.get(v.findViewById(R.id.animation_view)) as String?
    }

    /** The LoadingDialog on show, as [dialog] reads it, or null. */
    private fun shown(a: Activity) = a.fragmentManager.fragments.lastOrNull { (it as? LoadingDialog)?.dialog?.isShowing == true }?.view?.let { dialog(it) }

    @Test
    fun republicChecksThePinAndUnlocksWithTheServersCode() {
        signIn()
        val dev = RepublicLockDevice("D0:4C:A2:00:01:01")
        val a = open(RepublicLockActivity::class.java, bike(1))
        // The fields show bike 1's number, MAC, model and description, taken from the JSON in the
        // intent.
        assertEquals(listOf("101", "D0:4C:A2:00:01:01", "Republic LOCK+DOCK", "Dock at the station"), listOf(R.id.bike_no, R.id.mac_txt, R.id.model_txt, R.id.dicription).map { field(a, it) })
        waitUntil(30000) { dev.advertise() > 0 }
        waitUntil(30000) { logged("Lock connected") }
        // A pin_status press leads to a single server log, "locked 1"; the wait also needs no
        // dialog showing.
        click(a, R.id.pin_status)
        waitUntil { logs() == listOf("locked 1") && shown(a) == null }
        // The first unlock finds no network, the next one asks the server again
        server.stop()
        click(a, R.id.unlock)
        // Each poll moves the clock on a second, so the screen's timers can fire while the loop
        // waits.
        waitUntil(20000) { idle(1); ("CONNECTION_ERROR" to "try_again.json") in seen[a]!! }
        server.start()
        click(a, R.id.unlock)
        waitUntil(20000) { idle(1); ("Unlocked" to "republic_unlocked.json") in seen[a]!! }
        assertEquals("unlock", dev.opened)
        // The lock connection must drop before pin_status is pressed a second time.
        waitUntil(20000) { idle(1); !a.lock!!.isConnected() }
        click(a, R.id.pin_status)
        waitUntil(20000) { logs().size == 4 && shown(a) == null }
        assertLogs("locked 1", "unlock called 1", "unlocked 1", "unlocked 1")
    }

    @Test
    fun linkaConnectsWithTheCloudTokenThenUnlocksAndLocks() {
        signIn()
        val dev = LinkaLockDevice("D0:4C:A2:00:01:02")
        val a = open(LinkaLockActivity::class.java, bike(2))
        // Before any connection, the pin_status button reads Lock.
        assertEquals("Lock", (a.findViewById<TextView>(R.id.pin_status))!!.text.toString())
        // Besides the device advertising, the wait needs the server to have handed out a Linka
        // token.
        waitUntil(30000) { server.linkaTokens.isNotEmpty() && dev.advertise() > 0 }
        // The screen reports "locked 2" with no tap, once the lock's first state arrives.
        waitUntil(30000) { logs() == listOf("locked 2") }
        click(a, R.id.unlock)
        waitUntil { "unlocked 2" in logs() }
        assertTrue(!dev.locked && shown(a) == null && ("Unlocking" to "linka_unlocking.json") in seen[a]!!)
        click(a, R.id.pin_status)
        idle(1)
        waitUntil { logs().size == 5 }
        // Five logs in all: the first "locked 2", then a call and a result for the unlock and for
        // the lock.
        assertLogs("locked 2", "unlock called 2", "unlocked 2", "lock called 2", "locked 2")
        assertTrue(dev.locked && ("Locking" to "linka_locking.json") in seen[a]!!)
    }

    @Test
    fun topShowsItsVersionUnlocksAndReportsLockingItself() {
        signIn()
        // Left while it still connects to a lock that does not answer, the screen shows nothing
        TopLockDevice("D0:4C:A2:00:01:04").silent = true
        // A screen built from a bare BikeData that holds only the lock type and the MAC.
        open(TopLockActivity::class.java, BikeData(lockType = "top", macAddress = "D0:4C:A2:00:01:04"))
        // Removed from screens as it is destroyed, so leave does not destroy it a second time.
        screens.removeAt(screens.lastIndex).destroy()
        // One second for its teardown before the next screen opens.
        idle(1)
        val dev = TopLockDevice("D0:4C:A2:00:01:03")
        val a = open(TopLockActivity::class.java, bike(3))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.radioGroupVersion)!!.visibility)
        assertEquals(R.id.radioTopVersion2, a.findViewById<RadioGroup>(R.id.radioGroupVersion)!!.checkedRadioButtonId)
        waitUntil(30000) { a.lock!!.isConnected() }
        click(a, R.id.unlock)
        waitUntil(20000) { ("Unlocked" to "top_unlock.json") in seen[a]!! }
        assertTrue(!dev.locked)
        // The lock closes with no tap, and the screen still has to report "locked 3".
        dev.lockItself()
        waitUntil { logs().size == 3 }
        assertLogs("unlock called 3", "unlocked 3", "locked 3")
    }

    @Test
    fun locksThatNeverAnswerEndInTryAgain() {
        signIn()
        // A manual RxJava clock that moves only through advanceTimeBy.
        val clock = TestScheduler()
        val devs = listOf(RepublicLockDevice("D0:4C:A2:00:01:01"), LinkaLockDevice("D0:4C:A2:00:01:02"), TopLockDevice("D0:4C:A2:00:01:03"))
        // All three devices stay silent, so no connection ever completes.
        devs.forEach { it.silent = true }
        val locks = listOf(open(RepublicLockActivity::class.java, bike(1)), open(LinkaLockActivity::class.java, bike(2)), open(TopLockActivity::class.java, bike(3)))
        // The wait ends when two LE scan callbacks are registered, and only then is the
        // computation scheduler swapped.
        waitUntil(30000) { Shadow.extract<ShadowBluetoothLeScanner>(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).scanCallbacks.size == 2 }
        // RxAndroidBle's 35 s connect timeout runs on RxJava's computation scheduler.
        RxJavaHooks.setOnComputationScheduler { clock }
        waitUntil { devs.all { it.advertise() > 0 } }
        // Only the Linka screen gets a tap; the Republic and TOP screens reach their end state
        // without one.
        click(locks[1], R.id.unlock)
        // Main looper time moves 30 s and then the RxJava clock 35 s, so timers on both clocks can
        // fire.
        idle(30)
        clock.advanceTimeBy(35, TimeUnit.SECONDS)
        waitUntil(60000) { idle(1); locks.all { seen[it]!!.lastOrNull()?.second == "try_again.json" } }
        // In screen order: Republic and TOP end in CONNECTION_ERROR, Linka in CONNECTION_TIMEOUT.
        assertEquals(listOf("CONNECTION_ERROR", "CONNECTION_TIMEOUT", "CONNECTION_ERROR"), locks.map { seen[it]!!.last().first })
    }

    @Test
    fun addsANewRepublicLockWithItsUpdateCodeAndUpdatesATopLock() {
        signIn()
        val mac = "D0:4C:A2:00:01:99"
        val dev = RepublicLockDevice(mac)
        // Marked new, as bikeOf marks a MAC the database does not know, with the Bluetooth name a
        // scan would carry.
        val a = open(RepublicLockActivity::class.java, BikeData(lockType = "republic", macAddress = mac).apply { isNewBike = true; deviceBtName = "A2B" })
        val buttons = a.findViewById<View>(R.id.button_container)!!
        // Until the lock is saved, the lock buttons stay hidden and the update button reads Add
        // Lock.
        assertEquals(View.GONE, buttons.visibility)
        assertEquals("Add Lock", a.findViewById<TextView>(R.id.update)!!.text.toString())
        waitUntil(30000) { dev.advertise() > 0 }
        waitUntil(30000) { logged("Lock connected") }
        type(a, R.id.bike_no, "150")
        type(a, R.id.dicription, "New dock")
        click(a, R.id.update)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Lock added successfully" }
        // The expected code is the first 16 bytes of a SHA-256 over three parts joined by "|": the
        // MAC, "number" with the typed bike number, and the device's pre-lock code in Base64.
        val code = MessageDigest.getInstance("SHA-256").digest("$mac|number 150|${Base64.getEncoder().encodeToString(dev.preLockCode)}".toByteArray()).copyOf(16)
        waitUntil { dev.writes.isNotEmpty() }
        // Exactly one write reached the device: that code, in hex.
        assertEquals(listOf(LockDevice.hex(code)), dev.writes)
        // The newest bike on the server is the one just added.
        val added = server.bikes.last()
        assertEquals(listOf("150", mac, "republic", "Republic LOCK+DOCK", "New dock"), listOf(added.name, added.mac_address, added.lock_type, added.model, added.description))
        assertEquals(View.VISIBLE, buttons.visibility)
        // The local database also holds the new lock, under its MAC.
        assertEquals("150", DataManager.Lock.getBike(mac)!!.name)

        // Saved locally first, so the local row checked at the end exists.
        DataManager.Lock.saveLock(bike(3))
        val t = open(TopLockActivity::class.java, bike(3))
        type(t, R.id.dicription, "Near the gate")
        // Choosing version 1 must store v1 both on the server and locally.
        click(t, R.id.radioTopVersion1)
        click(t, R.id.update)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Lock data updated successfully" }
        assertEquals(listOf("Near the gate", "v1"), server.bikes[2].let { listOf(it.description, it.lock_type_version) })
        assertEquals(listOf("Near the gate", "v1"), DataManager.Lock.getBike("D0:4C:A2:00:01:03")!!.let { listOf(it.description, it.lockTypeVersion) })
    }

    @Test
    fun topPacketsKeepTheirBytesThroughAParcelAndPaddedNotificationsAreDropped() {
        Global.key = "0123456789abcdef"
        for (p in listOf(BuzzerPacket.newPacket(true), ExitFactoryPacket.newPacket(), UpdateKeyPacket.newPacket("k2"), OpenLockPacket.newPacket())) {
            val parcel = Parcel.obtain()
            parcel.writeParcelable(p, 0)
            // An int written after the packet checks that reading the packet consumes exactly the
            // bytes that were written.
            parcel.writeInt(7)
            parcel.setDataPosition(0)
            // The key changes before reading, so each packet's bytes must come from the parcel
            // rather than be rebuilt with the current key.
            Global.key = "fedcba9876543210"
            assertArrayEquals(p.bytes, parcel.readParcelable<SendPacket>(p.javaClass.classLoader)!!.bytes)
            assertEquals(7, parcel.readInt())
        }
        var closed = 0
        // This five-byte notification must not reach the close listener.
        NotifyCloseWrap(ICloseListener { closed++ }).onNotify(byteArrayOf(0xfe.toByte(), 0x87.toByte(), 0, 0x87.toByte(), 0))
        assertEquals(0, closed)
    }
}
