/*
 * Runs the app's main screen, where one of two bottom navigation bars is shown depending on the
 * stored system plan. onPostCreate picks the bar and the first fragment, and
 * onLocationServicesReady attaches one shared selection listener to both bars. Tab taps swap
 * fragments into the container that belongs to the visible bar, and currentFrag records which
 * fragment is showing. Back presses, Bluetooth-enable results and list taps all read that state.
 * List taps open a lock screen chosen by the bike's lock type.
 */
package admin.sharedbikes.bloom

import admin.sharedbikes.bloom.activity.LinkaLockActivity
import admin.sharedbikes.bloom.activity.RepublicLockActivity
import admin.sharedbikes.bloom.activity.TopLockActivity
import admin.sharedbikes.bloom.activity.Top_Lock_Activity
import admin.sharedbikes.bloom.api.bikelist.BikeData
import admin.sharedbikes.bloom.core.AppUtils
import admin.sharedbikes.bloom.core.Preference
import admin.sharedbikes.bloom.core.base.BaseLocationActivity
import admin.sharedbikes.bloom.core.utils.dialog.AlertDialog
import admin.sharedbikes.bloom.fragment.ActiveRentalsFragment
import admin.sharedbikes.bloom.fragment.NearByLocksFragment
import admin.sharedbikes.bloom.fragment.ProfileFragment
import admin.sharedbikes.bloom.lock.BLEDiscoverService
import admin.sharedbikes.bloom.utils.logger.Log

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.Fragment
import android.view.Menu
import android.view.MenuItem
import android.view.View

import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson

class MainActivity : BaseLocationActivity(), NearByLocksFragment.OnListFragmentInteractionListener {
    override fun onLocationChanged(location: LatLng?) {
    }

    private val mOnNavigationItemSelectedListener = object : BottomNavigationView.OnNavigationItemSelectedListener {

        // Mechanical locks is handled as a launcher rather than a tab, and returning false keeps
        // the bar from highlighting it. Unknown ids also fall through to false.
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            // Reselecting the current tab is reported as handled without rebuilding its fragment.
            // The field starts at 0, so the first selection always goes through. The mechanical
            // locks tab opens a separate activity and is never recorded, so each tap opens it.
            if (item.itemId == navigationSelectedItem) {
                return true

            }
            if (item.itemId != R.id.navigation_mechanical_locks) navigationSelectedItem = item.itemId
            when (item.itemId) {
                R.id.navigation_mechanical_locks -> {
                    AppUtils.StartActivity(this@MainActivity, MechanicalLockListActivity::class.java)
                    return false
                }
                R.id.navigation_nearby -> {
                    switchFragment(NearByLocksFragment.newInstance())
                    title = getString(R.string.title_activity_dashboard)
                    return true
                }
                R.id.navigation_active_rentals -> {
                    title = "Active Rentals"
                    switchFragment(ActiveRentalsFragment.newInstance())
                    return true
                }
                R.id.navigation_profile -> {
                    title = "Profile"
                    switchFragment(ProfileFragment.newInstance())
                    return true
                }
            }
            return false
        }
    }
    /**
     * Holds the id of the last fragment tab selected in either bar. Both bars share this value
     * because they share one listener.
     */
    var navigationSelectedItem: Int = 0
    override fun onLocationServicesReady() {
        // Both bars get the same listener, so tab switching only starts once the base class
        // reports location services ready.
        var navigation = findViewById<BottomNavigationView>(R.id.navigation)
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        var navigation_freemium = findViewById<BottomNavigationView>(R.id.navigation_freemium)
        navigation_freemium.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
    }


    /**
     * The bike is passed on as a JSON string under the "bikedata" key. A null item or an unmatched
     * lockType reaches the empty else branch, so no activity starts.
     */
    override fun onListFragmentInteraction(item: BikeData?) {
        Log.v(item?.macAddress)
        var bundle = Bundle()
        bundle.putString("bikedata", Gson().toJson(item))
        when (item?.lockType) {
            "republic" -> AppUtils.StartActivity(this, RepublicLockActivity::class.java, bundle)
            "omni" -> AppUtils.StartActivity(this, OmniLockActivity::class.java, bundle)
            "top" -> AppUtils.StartActivity(this, TopLockActivity::class.java, bundle)
            "linka" -> AppUtils.StartActivity(this, LinkaLockActivity::class.java, bundle)
            else -> {
            }
        }
    }

    /**
     * Holds the fragment most recently handed to switchFragment. onBackPressed and
     * onActivityResult branch on its type.
     */
    var currentFrag: Fragment? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        Log.d("system_plan", Preference.instance.systemPlan)
        // The stored plan is lowercased before it is compared with the freemium string resource.
        // Any other plan gets the full bar with Nearby as its first screen.
        when (Preference.instance.systemPlan!!.toLowerCase()) {
            getString(R.string.freemium_value) -> {
                var navigation = findViewById<BottomNavigationView>(R.id.navigation_freemium)
                navigation.visibility = View.VISIBLE
                findViewById<BottomNavigationView>(R.id.navigation).visibility = View.GONE
                // Setting selectedItemId sends the selection through the listener, which loads
                // ActiveRentalsFragment. This only works if onLocationServicesReady has already
                // attached the listener.
                findViewById<BottomNavigationView>(R.id.navigation_freemium).selectedItemId = R.id.navigation_active_rentals
            }
            else -> {
                findViewById<BottomNavigationView>(R.id.navigation).visibility = View.VISIBLE
                findViewById<BottomNavigationView>(R.id.navigation_freemium).visibility = View.GONE
                // The full bar's first fragment is switched in directly, without a selection, so
                // navigationSelectedItem stays 0. Because of that, a later tap on Nearby still
                // rebuilds the fragment.
                switchFragment(NearByLocksFragment.newInstance())
            }
        }
    }

    private fun switchFragment(fragment: Fragment) {
        // The fragment is recorded before the transaction is committed, so currentFrag already
        // names it once this method returns.
        currentFrag = fragment
        val transaction = supportFragmentManager.beginTransaction()
        // Use the container that belongs to the visible navigation bar
        transaction.replace((if (findViewById<BottomNavigationView>(R.id.navigation).visibility == View.VISIBLE) R.id.container else R.id.container1), fragment)
        transaction.commit()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main_menu, menu)
        // Freemium plans hide the add-mechanical-lock action. Every other plan keeps it visible.
        when (Preference.instance.systemPlan!!.toLowerCase()) {
            getString(R.string.freemium_value) -> {
                val addMechanicalLock = menu!!.findItem(R.id.addMechanicalLock)
                addMechanicalLock.isVisible = false
            }
            else -> {
            }
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.
        when (item.itemId) {
            R.id.logout -> {
                // Only the Yes button calls Preference.logout and then moves to SplashActivity.
                AlertDialog.newInstance(this).withTitle("Logout").withMessage("Are you sure want to logout ?").withNegativeButton("No", null).withPositiveButton("Yes", DialogInterface.OnClickListener { _, _ ->
                    Preference.instance.logout()
                    AppUtils.ClearStartActivity(this@MainActivity, SplashActivity::class.java)
                }).show()
            }
            R.id.ble_scanner -> AppUtils.StartActivity(this, Top_Lock_Activity::class.java)
            R.id.addMechanicalLock -> AppUtils.StartActivity(this, MechanicalLockListActivity::class.java)
        }

        // Every item, handled or not, is also passed to the superclass, and its result is what
        // gets returned.
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        var frag = currentFrag
        // The result is forwarded only for the Bluetooth-enable request, and only while
        // NearByLocksFragment is the current fragment.
        if (requestCode == BLEDiscoverService.REQUEST_ENABLE_BT && frag is NearByLocksFragment) {
            frag.activityResult(requestCode, resultCode, data)
        }
    }


    override fun onBackPressed() {
        // Each plan has a home tab: Nearby on the full bar and Active Rentals on the freemium bar.
        // Pressing back on the home tab finishes the activity. On any other tab, back selects the
        // home tab instead. For example, on the full bar, Profile followed by back leads to
        // Nearby, and a second back finishes.
        if ((findViewById<BottomNavigationView>(R.id.navigation).visibility == View.VISIBLE && currentFrag is NearByLocksFragment) || (findViewById<BottomNavigationView>(R.id.navigation_freemium).visibility == View.VISIBLE && currentFrag is ActiveRentalsFragment)) {
            finish()
        } else {
            if (findViewById<BottomNavigationView>(R.id.navigation).visibility == View.VISIBLE) {
                findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_nearby
            } else {
                findViewById<BottomNavigationView>(R.id.navigation_freemium).selectedItemId = R.id.navigation_active_rentals
            }
        }
    }
}
