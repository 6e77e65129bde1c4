/*
 * Shows the server's bike list filtered to mechanical locks, and lets the user open one or add a
 * new one. onCreate wires the add button, the error-text tap and pull-to-refresh, and the latter
 * two both call listBikes. onResume also calls listBikes, so the list reloads whenever the screen
 * comes to the front. listBikes hides the list, shows a refreshing message and enqueues
 * getBikeList. Its callback stores the whole result through DataManager, then either fills a new
 * adapter with the "mech" entries or leaves the error text showing a message.
 */
package admin.sharedbikes.bloom

import admin.sharedbikes.bloom.adapters.BloomLockRecyclerViewAdapter
import admin.sharedbikes.bloom.api.API
import admin.sharedbikes.bloom.api.bikelist.BikeData
import admin.sharedbikes.bloom.api.bikelist.BikeListResult
import admin.sharedbikes.bloom.core.AppUtils
import admin.sharedbikes.bloom.database.DataManager
import admin.sharedbikes.bloom.fragment.NearByLocksFragment
import admin.sharedbikes.bloom.utils.logger.Log

import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import com.google.gson.Gson

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * App.retrofit must be set before this activity is constructed, because the bikeAPI field
 * dereferences it with !! during instance initialisation and would throw otherwise.
 */
class MechanicalLockListActivity : AppCompatActivity() {


    /*
     * Rest api Reference
     */
    private val bikeAPI = App.retrofit!!.create(API.Bike::class.java)


    /*
     * On create event
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(admin.sharedbikes.bloom.R.layout.activity_main2)
        setSupportActionBar(findViewById<Toolbar>(admin.sharedbikes.bloom.R.id.toolbar))

        findViewById<FloatingActionButton>(admin.sharedbikes.bloom.R.id.fabAdd).setOnClickListener {
            // No bundle is passed here, unlike the item click below, so MechanicalLockActivity
            // opens without any "bikedata".
            AppUtils.StartActivity(this@MechanicalLockListActivity, MechanicalLockActivity::class.java)
        }

        /*
         * Click listener to refresh locks list on error
         */
        findViewById<TextView>(R.id.errorText).setOnClickListener { listBikes() }

        /*
         * pull to refresh lock listener
         */
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener { listBikes() }


        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }


    override fun onResume() {
        super.onResume()
        // Because the list loads here, it also loads after onCreate on first start, and it reloads
        // on returning from MechanicalLockActivity.
        listBikes()
    }


    /*
     * Action bar click event
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == android.R.id.home) {
            onBackPressed()
        }
        // Home still falls through to super after going back, and every other item is handled only
        // by super.
        return super.onOptionsItemSelected(item)
    }

    /*
     * Rest get all bike list data
     */
    private fun listBikes() {
        /*
        * Hide the data list
         */
        findViewById<RecyclerView>(R.id.list).visibility = View.GONE

        // The spinner is turned on even when the refresh comes from the error-text tap rather than
        // a pull.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = true
        findViewById<TextView>(R.id.errorText).text = "Refreshing mechanical lock list"
        findViewById<TextView>(R.id.errorText).visibility = View.VISIBLE


        /*
         * Api for full bikes details
         */
        bikeAPI.getBikeList().enqueue(object : Callback<BikeListResult> {
            // The list stays hidden and the error text shows the internet error; tapping that text
            // retries through the listener set in onCreate.
            override fun onFailure(call: Call<BikeListResult>?, t: Throwable?) {
                findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                findViewById<RecyclerView>(R.id.list).visibility = View.GONE
                findViewById<TextView>(R.id.errorText).text = getString(R.string.internet_error)
                findViewById<TextView>(R.id.errorText).visibility = View.VISIBLE
            }

            override fun onResponse(call: Call<BikeListResult>?, response: Response<BikeListResult>?) {

                /*
                 *  storing on DB
                 */
                DataManager.Lock.saveLocks(response?.body()?.data)
                // The unfiltered data, including non-mechanical locks, is stored before any
                // success check, so this receives null when there is no response or body.
                findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                // Only entries whose lockType exactly equals "mech" are kept. For example, types
                // "mech", "omni" and "mech" leave two entries.
                val data = response?.body()?.data?.filter { it.lockType == "mech" }
                // A successful response with no mechanical entries falls to the else branch, which
                // shows the empty-list message.
                if (response?.isSuccessful == true && !data.isNullOrEmpty()) {
                    findViewById<RecyclerView>(R.id.list).visibility = View.VISIBLE

                    with(findViewById<RecyclerView>(R.id.list)) {


                        // A new adapter is built on every successful refresh and replaces the
                        // previous one, so items are never appended to an old list.
                        val adapter = BloomLockRecyclerViewAdapter(object : NearByLocksFragment.OnListFragmentInteractionListener {


                            override fun onListFragmentInteraction(item: BikeData?) {

                                /*
                                 * Lock details click
                                 */
                                Log.v(item?.macAddress)
                                val bundle = Bundle()
                                // The tapped entry is serialized to JSON under "bikedata", so
                                // MechanicalLockActivity receives it as a string.
                                bundle.putString("bikedata", Gson().toJson(item))
                                AppUtils.StartActivity(this@MechanicalLockListActivity, MechanicalLockActivity::class.java, bundle)

                            }
                        })

                        this.adapter = adapter

                        adapter.addAllItem(data)


                        // The activity qualifier is needed because, inside with, an unqualified
                        // findViewById would resolve on the RecyclerView and search only its
                        // children.
                        this@MechanicalLockListActivity.findViewById<TextView>(R.id.errorText).visibility = View.GONE

                    }
                } else
                    findViewById<TextView>(R.id.errorText).apply {
                        // Visibility is left as set at the start of listBikes, so this message is
                        // shown; an unsuccessful HTTP response shows the server's error instead.
                        text = if (response != null && !response.isSuccessful) API.getAPIError(response) else "There is no mechanical lock in your list,\nplease add one by clicking \"+\" button below"
                    }


            }
        })
    }
}
