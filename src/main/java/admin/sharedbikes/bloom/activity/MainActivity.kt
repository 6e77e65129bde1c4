/*
 * The main screen shows one of two bottom navigation bars, picked in onPostCreate from the stored
 * system plan, and swaps fragments into the container that matches the visible bar. Both bars
 * share one listener and the navigationSelectedItem field, and the listener is attached in
 * onLocationServicesReady. Picking a lock from the nearby list turns it into JSON and opens the
 * activity for its normalized lock type. currentFrag tracks the fragment on screen so back presses
 * and Bluetooth-enable results can be routed by it. The options menu opens mechanical locks or a
 * scanner, or asks to log out, which clears preferences and restarts at the splash screen.
 */
package admin.sharedbikes.bloom.activity

import admin.sharedbikes.bloom.R
import admin.sharedbikes.bloom.SplashActivity
import admin.sharedbikes.bloom.api.bikelist.BikeData
import admin.sharedbikes.bloom.core.AppUtils
import admin.sharedbikes.bloom.core.Preference
import admin.sharedbikes.bloom.core.base.BaseLocationActivity
import admin.sharedbikes.bloom.core.utils.dialog.AlertDialog
import admin.sharedbikes.bloom.fragment.ActiveRentalsFragment
import admin.sharedbikes.bloom.fragment.NearByLocksFragment
import admin.sharedbikes.bloom.fragment.NearbyEscootersFragment
import admin.sharedbikes.bloom.fragment.ProfileFragment
import admin.sharedbikes.bloom.lock.BLEDiscoverService
import admin.sharedbikes.bloom.lock.LockTypeConstants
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

    /**
     * Records the fragment as current before replacing it, so onBackPressed and onActivityResult
     * check the new one; R.id.container is used while the standard bar is visible, otherwise
     * R.id.container1.
     */
    private fun switchFragment(fragment: Fragment) {
        currentFrag=fragment
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        // The container depends on which navigation bar is shown
        fragmentTransaction.replace(if (findViewById<BottomNavigationView>(R.id.navigation)!!.visibility == View.VISIBLE) R.id.container else R.id.container1, fragment)
        fragmentTransaction.commit()
    }

    /**
     * Both item and its lockType must be non-null, or the !! below throws.
     */
    override fun onListFragmentInteraction(item: BikeData?) {
        Log.v(item?.macAddress)
        val bundle = Bundle()
        // The whole item goes to the lock screen as JSON under the key "bikedata".
        bundle.putString("bikedata", Gson().toJson(item))

        // Normalizes the type by dropping underscores and hyphens and lowercasing, so "OMNI_CABLE"
        // becomes "omnicable" before it is compared with the constants; a type that matches none
        // of them starts no activity.
        val lockType = item?.lockType!!.replace("_", "").replace("-", "").toLowerCase()
           if (       lockType == LockTypeConstants.REPUBLIC) {
               AppUtils.StartActivity(this, RepublicLockActivity::class.java, bundle)
           }else
               if (lockType == LockTypeConstants.LINKA) {
                   AppUtils.StartActivity(this, LinkaLockActivity::class.java, bundle)
           }else
               if (lockType == LockTypeConstants.TOP) {
                   AppUtils.StartActivity(this, TopLockActivity::class.java, bundle)
           }else
               if (lockType == LockTypeConstants.OMNI) {
                   AppUtils.StartActivity(this, OmniLockActivity::class.java, bundle)
           }else
               if (lockType == LockTypeConstants.BL10) {
                   AppUtils.StartActivity(this, BL10LockActivity::class.java, bundle)
           }
           else
               if (lockType == LockTypeConstants.OMNI_CABLE) {
                   AppUtils.StartActivity(this, OmniCableLockActivity::class.java, bundle)
           }
           else
               if (lockType == LockTypeConstants.AXA) {
                   AppUtils.StartActivity(this, AxaERL2LockActivity::class.java, bundle)
           }
    }

    override fun onLocationChanged(location: LatLng?) {
    }

    /**
     * Id of the last recorded navigation item; 0 until an item has been recorded.
     */
    var navigationSelectedItem: Int=0
    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        if(item.itemId==navigationSelectedItem)
            return@OnNavigationItemSelectedListener true
        // The mechanical locks item opens its own activity and is not recorded, so every tap opens it.
        if(item.itemId!=R.id.navigation_mechanical_locks) navigationSelectedItem=item.itemId
            when (item.itemId) {
                R.id.navigation_active_rentals ->
                {
                    title=getString(R.string.bottom_navigation_active_rentals)
                    switchFragment(ActiveRentalsFragment.newInstance())
                    return@OnNavigationItemSelectedListener true
                }
                R.id.nearby_escooter->
                {
                    switchFragment(NearbyEscootersFragment.newInstance())
                    title=getString(R.string.bottom_navigation_escooter)
                    return@OnNavigationItemSelectedListener true
                }
                R.id.navigation_nearby ->
                {
                    switchFragment(NearByLocksFragment.newInstance())
                    title=getString(R.string.bottom_navigation_nearby)
                    return@OnNavigationItemSelectedListener true
                }
                R.id.navigation_mechanical_locks -> {
                    title=getString(R.string.bottom_navigation_mechanical)
                    AppUtils.StartActivity(this, MechanicalLockListActivity::class.java)
                    // Returning false keeps the previously selected item highlighted, since this
                    // entry opens a separate screen rather than a tab.
                    return@OnNavigationItemSelectedListener false
                }
                R.id.navigation_profile -> {
                    title=getString(R.string.bottom_navigation_profile)
                    switchFragment(ProfileFragment.newInstance())
                    return@OnNavigationItemSelectedListener true
                }
            }
        // Ids not handled above are reported as not selected.
        false
      }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        // On the freemium plan the add mechanical lock entry is hidden; systemPlan must be
        // non-null here.
        if(Preference.instance.systemPlan!!.toLowerCase()==getString(R.string.freemium_value))
        {
            var menuItem=menu!!.findItem(R.id.addMechanicalLock)
            menuItem.isVisible=false
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.addMechanicalLock -> AppUtils.StartActivity(this, MechanicalLockListActivity::class.java)
            R.id.logout -> AlertDialog.newInstance(this)
                .withTitle("Logout")
                .withMessage("Are you sure want to logout ?")
                .withNegativeButton("No", null)
                .withPositiveButton("Yes",object: DialogInterface.OnClickListener{
                    override fun onClick(di: DialogInterface, i: Int) {
                        Preference.instance.logout()
                        AppUtils.ClearStartActivity(this@MainActivity, SplashActivity::class.java)
                    }

                }
                ).show()
            R.id.ble_scanner -> AppUtils.StartActivity(this, Top_Lock_Activity::class.java)
        }
        // The base class still receives every item after the action above has run.
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the Bluetooth-enable request is forwarded, and only when the nearby locks fragment
        // is current, so that fragment can handle the outcome.
        if (requestCode == BLEDiscoverService.REQUEST_ENABLE_BT) {
            if(currentFrag is NearByLocksFragment) {
                (currentFrag as NearByLocksFragment).activityResult(requestCode, resultCode, data)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }

    override fun onLocationServicesReady() {
        // The same listener goes on both bars, so either bar updates navigationSelectedItem and
        // calls switchFragment.
        findViewById<BottomNavigationView>(R.id.navigation).setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        findViewById<BottomNavigationView>(R.id.navigation_freemium)
            .setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
    }
    /**
     * Changed only by switchFragment; null until the first fragment is shown.
     */
    var currentFrag: Fragment? =null
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        Log.d("system_plan",Preference.instance.systemPlan!!)
        // Freemium shows its own bar and selects active rentals there, which loads that fragment
        // through the listener once it is attached; the standard bar loads nearby locks directly.
        // For service admins the active rentals item is hidden in whichever bar is used.
        if(Preference.instance.systemPlan!!.toLowerCase()==getString(R.string.freemium_value))
        {
            findViewById<BottomNavigationView>(R.id.navigation_freemium).visibility=View.VISIBLE
            findViewById<BottomNavigationView>(R.id.navigation).visibility=View.GONE
           findViewById<BottomNavigationView>(R.id.navigation_freemium).selectedItemId = R.id.navigation_active_rentals
            if(Preference.instance?.isServiceAdmin?:false)findViewById<BottomNavigationView>(R.id.navigation_freemium).menu.findItem(R.id.navigation_active_rentals).isVisible=false
        }
        else
        {
            findViewById<BottomNavigationView>(R.id.navigation).visibility=View.VISIBLE
            findViewById<BottomNavigationView>(R.id.navigation_freemium).visibility=View.GONE
            switchFragment(NearByLocksFragment.newInstance())
            if(Preference.instance?.isServiceAdmin?:false)findViewById<BottomNavigationView>(R.id.navigation).menu.findItem(R.id.navigation_active_rentals).isVisible=false
        }
    }

    /**
     * Back closes the activity from the home tab of the visible bar, nearby locks on the standard
     * bar and active rentals on the freemium bar; from any other tab it selects the home tab
     * instead.
     */
    override fun onBackPressed() {
        if(findViewById<BottomNavigationView>(R.id.navigation)!!.visibility == View.VISIBLE){
            if(currentFrag is NearByLocksFragment || (findViewById<BottomNavigationView>(R.id.navigation_freemium)!!.visibility == View.VISIBLE && currentFrag is ActiveRentalsFragment))
            {
                finish()}
            else findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_nearby
        } else
            if(findViewById<BottomNavigationView>(R.id.navigation_freemium)!!.visibility == View.VISIBLE){
                if(currentFrag is ActiveRentalsFragment)
                {
                    finish()}
                else
                    findViewById<BottomNavigationView>(R.id.navigation_freemium).selectedItemId = R.id.navigation_active_rentals
            }
                else findViewById<BottomNavigationView>(R.id.navigation_freemium).selectedItemId = R.id.navigation_active_rentals
    }

}
