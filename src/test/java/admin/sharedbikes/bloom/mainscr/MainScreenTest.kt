/*
 * Exercises the main screens: the staff MainActivity, with one of two bottom bars chosen by the
 * system plan, the admin HomeActivity, ProfileActivity and an older root-package MainActivity.
 * Tests sign in through JobTest and open screens with openWithLocation. They switch tabs by
 * setting selectedItemId, read the fragment in the container from the support FragmentManager, and
 * check launched screens through nextStarted(). All logout paths end in confirmLogout(), which
 * answers the AlertDialog and expects the session cleared and SplashActivity started. The last
 * test writes plan and admin flag straight into Preference instead of signing in.
 */
package admin.sharedbikes.bloom.mainscr

import admin.sharedbikes.bloom.JobTest
import admin.sharedbikes.bloom.R
import admin.sharedbikes.bloom.SplashActivity
import admin.sharedbikes.bloom.activity.BLDevicesActivity
import admin.sharedbikes.bloom.activity.HomeActivity
import admin.sharedbikes.bloom.activity.IOTDeviceActivity
import admin.sharedbikes.bloom.activity.MainActivity
import admin.sharedbikes.bloom.activity.MechanicalLockListActivity
import admin.sharedbikes.bloom.activity.ProfileActivity
import admin.sharedbikes.bloom.activity.Top_Lock_Activity
import admin.sharedbikes.bloom.core.Preference
import admin.sharedbikes.bloom.fragment.ActiveRentalsFragment
import admin.sharedbikes.bloom.fragment.NearByLocksFragment
import admin.sharedbikes.bloom.fragment.NearbyEscootersFragment
import admin.sharedbikes.bloom.fragment.ProfileFragment
import android.app.Activity
import android.content.DialogInterface
import android.support.design.widget.BottomNavigationView
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowDialog

class MainScreenTest : JobTest() {
    /**
     * The fragment currently in the given container, or null; the cast fails for a screen that is
     * not a support FragmentActivity.
     */
    private fun Activity.shown(container: Int) = (this as android.support.v4.app.FragmentActivity).supportFragmentManager.findFragmentById(container)
    private fun Activity.bar(id: Int) = findViewById<BottomNavigationView>(id)!!
    private fun Activity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    private fun Activity.click(id: Int) = findViewById<View>(id)!!.performClick()
    /**
     * Class name of the next intent the app started; the !! makes a test fail when a tap starts
     * nothing.
     */
    private fun started() = nextStarted()!!.component!!.className

    /** Answers Yes to the logout question and checks the session is gone and Splash restarts. */
    private fun confirmLogout() {
        // The latest dialog must be a support AlertDialog, otherwise the cast throws and the test
        // fails.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Are you sure want to logout ?", dialog.findViewById<TextView>(android.R.id.message)!!.text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The session flag is polled rather than read once right after the click.
        waitUntil { !Preference.instance.isUserLoggedIn }
        assertEquals(SplashActivity::class.java.name, started())
    }

    @Test
    fun standardPlanOpensOnNearbyLocksEachTabOpensItsScreenAndBackReturnsHome() {
        signIn("staff@bloom.test", "staff-pass")
        val a = openWithLocation(MainActivity::class.java)
        val nav = a.bar(R.id.navigation)
        assertTrue(a.shown(R.id.container) is NearByLocksFragment)
        // Each triple pairs a tab's item id with the fragment it must show and the string the
        // activity title must then equal.
        for ((id, type, title) in listOf(Triple(R.id.navigation_active_rentals, ActiveRentalsFragment::class.java, R.string.bottom_navigation_active_rentals),
                Triple(R.id.nearby_escooter, NearbyEscootersFragment::class.java, R.string.bottom_navigation_escooter),
                Triple(R.id.navigation_profile, ProfileFragment::class.java, R.string.bottom_navigation_profile))) {
            nav.selectedItemId = id
            waitUntil { type.isInstance(a.shown(R.id.container)) }
            assertEquals(a.getString(title), a.title)
        }
        // The mechanical locks item starts MechanicalLockListActivity instead of switching tabs;
        // it is tapped twice to show that it works each time and that the bar stays on the last
        // real tab, profile.
        for (tap in 1..2) {
            nav.selectedItemId = R.id.navigation_mechanical_locks
            assertEquals(MechanicalLockListActivity::class.java.name, started())
            assertEquals(R.id.navigation_profile, nav.selectedItemId)
        }
        // The first back returns to the nearby tab and reselects its item, and only the second
        // back finishes the activity.
        a.onBackPressed()
        waitUntil { a.shown(R.id.container) is NearByLocksFragment }
        assertEquals(R.id.navigation_nearby, nav.selectedItemId)
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun freemiumPlanOpensOnActiveRentalsInTheOtherBarAndBackReturnsThere() {
        signIn("campus@bloom.test", "campus-pass")
        val a = openWithLocation(MainActivity::class.java)
        // The Freemium plan hides the standard bar and uses the other bar, which shows its
        // fragments in container1 and starts on Active Rentals.
        assertEquals(View.GONE, a.bar(R.id.navigation).visibility)
        assertEquals(View.VISIBLE, a.bar(R.id.navigation_freemium).visibility)
        waitUntil { a.shown(R.id.container1) is ActiveRentalsFragment }
        a.bar(R.id.navigation_freemium).selectedItemId = R.id.nearby_escooter
        waitUntil { a.shown(R.id.container1) is NearbyEscootersFragment }
        a.onBackPressed()
        waitUntil { a.shown(R.id.container1) is ActiveRentalsFragment }
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun menuOpensMechanicalLocksAndLogoutAsksThenRestartsSplash() {
        signIn("staff@bloom.test", "staff-pass")
        val a = openWithLocation(MainActivity::class.java)
        // clickMenuItem sends the options item to the activity as a menu tap would.
        shadowOf(a).clickMenuItem(R.id.addMechanicalLock)
        assertEquals(MechanicalLockListActivity::class.java.name, started())
        shadowOf(a).clickMenuItem(R.id.logout)
        confirmLogout()
    }

    @Test
    fun profileTabShowsSystemAndEmailAndLogsOut() {
        signIn("staff@bloom.test", "staff-pass")
        val a = openWithLocation(MainActivity::class.java)
        a.bar(R.id.navigation).selectedItemId = R.id.navigation_profile
        waitUntil { a.shown(R.id.container)?.view != null }
        // Both values come from the session saved by signIn for this account.
        assertEquals("Bloom City", a.text(R.id.txt_system_name))
        assertEquals("staff@bloom.test", a.text(R.id.txt_email))
        a.click(R.id.logout)
        confirmLogout()
    }

    @Test
    fun adminHomeOpensItsThreeEntriesAndProfileShowsAndLogsOut() {
        signIn("admin@bloom.test", "admin-pass", admin = true)
        val home = openWithLocation(HomeActivity::class.java)
        // Each pair is a home entry's view id and the activity it must start.
        for ((id, type) in listOf(R.id.bl_devices to BLDevicesActivity::class.java, R.id.iot_devices to IOTDeviceActivity::class.java, R.id.profile to ProfileActivity::class.java)) {
            home.click(id)
            assertEquals(type.name, started())
        }
        // Built directly, with no intent extras, since the start above is only recorded, not run.
        val p = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        assertEquals("Bloom City", p.text(R.id.txt_system_name))
        assertEquals("admin@bloom.test", p.text(R.id.txt_email))
        p.click(R.id.logout)
        confirmLogout()
    }

    @Test
    fun olderMainActivityOpensItsTabsAndMenuWhenStartedDirectly() {
        signIn("staff@bloom.test", "staff-pass")
        // The root-package MainActivity, started directly instead of through the app's flow.
        val a = openWithLocation(admin.sharedbikes.bloom.MainActivity::class.java)
        val nav = a.bar(R.id.navigation)
        assertTrue(a.shown(R.id.container) is NearByLocksFragment)
        nav.selectedItemId = R.id.navigation_active_rentals
        waitUntil { a.shown(R.id.container) is ActiveRentalsFragment }
        assertEquals("Active Rentals", a.title)
        nav.selectedItemId = R.id.navigation_profile
        waitUntil { a.shown(R.id.container) is ProfileFragment }
        for (tap in 1..2) {
            nav.selectedItemId = R.id.navigation_mechanical_locks
            assertEquals(admin.sharedbikes.bloom.MechanicalLockListActivity::class.java.name, started())
            assertEquals(R.id.navigation_profile, nav.selectedItemId)
        }
        // This screen's menu also has a BLE scanner item, which starts Top_Lock_Activity.
        shadowOf(a).clickMenuItem(R.id.ble_scanner)
        assertEquals(Top_Lock_Activity::class.java.name, started())
        a.onBackPressed()
        waitUntil { a.shown(R.id.container) is NearByLocksFragment }
        // Back from the profile tab returns to nearby and puts back the dashboard title.
        assertEquals(a.getString(R.string.title_activity_dashboard), a.title)
    }

    @Test
    fun planChoosesTheBarAndMenuAndAdminsNeverSeeActiveRentals() {
        // Three plan and admin pairs; each pass opens a new MainActivity with the flags written
        // just before it.
        for ((plan, admin) in listOf("Premium" to true, "Freemium" to true, "Freemium" to false)) {
            Preference.instance.saveSystemName("Bloom City")
            Preference.instance.saveSystemPlan(plan)
            Preference.instance.saveIsServiceAdmin(admin)
            val a = openWithLocation(MainActivity::class.java)
            val bar = a.bar(if (plan == "Freemium") R.id.navigation_freemium else R.id.navigation)
            assertEquals(View.VISIBLE, bar.visibility)
            // The Active Rentals item is visible exactly when the user is not a service admin,
            // whichever bar is in use.
            assertEquals(!admin, bar.menu.findItem(R.id.navigation_active_rentals).isVisible)
            // A fresh RoboMenu filled by calling onCreateOptionsMenu directly, so the plan's
            // effect on the options menu can be read item by item.
            val menu = RoboMenu(a)
            a.onCreateOptionsMenu(menu)
            assertEquals(plan != "Freemium", menu.findItem(R.id.addMechanicalLock).isVisible)
        }
    }
}
