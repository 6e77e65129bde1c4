/*
 * Loads the list of systems through Retrofit after creation and shows them in a recycler view. A
 * search box and pull-to-refresh act on that list. `systemList` keeps the full list from the last
 * successful fetch. Each search change filters that full list again and passes the result to the
 * adapter, so a narrower query never works on results already filtered. Each successful, non-empty
 * fetch replaces both the list and the adapter.
 */
package admin.sharedbikes.bloom.activity

import admin.sharedbikes.bloom.App
import admin.sharedbikes.bloom.R
import admin.sharedbikes.bloom.SplashActivity
import admin.sharedbikes.bloom.adapters.SystemAdapter
import admin.sharedbikes.bloom.api.API
import admin.sharedbikes.bloom.api.user.BloomSystem
import admin.sharedbikes.bloom.api.user.SystemsList
import admin.sharedbikes.bloom.core.AppUtils
import admin.sharedbikes.bloom.core.Preference
import admin.sharedbikes.bloom.core.base.BaseActivity
import admin.sharedbikes.bloom.core.enum_.BloomAnimations
import admin.sharedbikes.bloom.utils.logger.Log
import admin.sharedbikes.bloom.view.AutoFitRecyclerView

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.SearchView

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Lists systems from the API. Picking one stores its name and plan and restarts the app from the
 * splash screen.
 */
open class SystemSelectionActivity : BaseActivity() {
    /**
     * Stays null until the first successful, non-empty fetch, so searching before then does
     * nothing.
     */
    internal var adapter: SystemAdapter? = null
    internal var systemList: List<BloomSystem>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_system_selection)
        initialiseSwipeToRefresh()
        val searchView = findViewById<SearchView>(R.id.searchView)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                if (adapter != null && systemList != null) {
                    // The match is a case-insensitive substring check. For example, "met" matches
                    // "Metro". Systems with a null name are left out. An empty query matches every
                    // named system.
                    adapter!!.replaceAll(systemList!!.filter { it.name?.toLowerCase()?.contains(newText.toLowerCase()) ?: false })

                }
                // Returning false lets the search view go on with its default handling.
                return false
            }
        })

    }

    private fun initialiseSwipeToRefresh() {
        // Pulling down starts a new fetch, and onResponse or onFailure then stops the spinner.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener { getSystems() }
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light
        )
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The first fetch starts here, after onCreate has already attached the search listener.
        getSystems()
    }

    private fun getSystems() {
        Log.v("getting systems")
        showProgressDialog(getString(R.string.system_selection_activity_getting_system))
        App.retrofit!!.create(API.User::class.java)
                .getSystems().enqueue(object : Callback<SystemsList> {
            override fun onResponse(call: Call<SystemsList>, response: Response<SystemsList>) {
                // Stops both the progress dialog and the refresh spinner before looking at the
                // result.
                dismissProgressDialog()
                findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                if (response.isSuccessful) {
                    // A null body or an empty data list shows the "no system" dialog instead of a
                    // list.
                    if (response.body() != null && !response.body()!!.data!!.isEmpty()) {
                        systemList = response.body()!!.data
                        // A new adapter is built for each fetch, so the click listener is attached
                        // again each time.
                        adapter = SystemAdapter(this@SystemSelectionActivity, systemList!!)
                        findViewById<AutoFitRecyclerView>(R.id.itemList).adapter = adapter
                        adapter!!.setOnItemClickListener(object : SystemAdapter.OnClickSystemItemListener {
                            override fun onClickSystem(system: BloomSystem) {
                                // The name and plan are stored before the splash screen starts, so
                                // they are already saved when that screen runs.
                                Preference.getInstance().saveSystemName(system.name!!)
                                // A missing plan is saved as an empty string.
                                Preference.getInstance().saveSystemPlan(system.systemPlan?:"")
                                AppUtils.ClearStartActivity(this@SystemSelectionActivity, SplashActivity::class.java)
                            }
                        })
                    } else {
                        showInfoDialog(getString(R.string.system_selection_activity_error_no_system))
                    }
                } else {
                    // A non-2xx response shows the message that API.getAPIError takes from the
                    // response.
                    showInfoDialog(API.getAPIError(response))
                }
            }

            // Runs when the request itself fails, such as a network error. It stops the spinner
            // and shows the internet error dialog with the default animation.
            override fun onFailure(call: Call<SystemsList>, t: Throwable) {
                findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                showInfoDialog(getString(R.string.internet_error), BloomAnimations.DEFAULT)
            }
        })
    }

}
