/*
 * Shows the mechanical locks from the server's bike list in a RecyclerView, with a floating button
 * to add a lock and item taps that open MechanicalLockActivity for the selected lock. Every
 * resume, pull-to-refresh and tap on the error text calls listBikes. listBikes hides the list,
 * shows a refreshing message and fetches the bike list asynchronously. On a response, the whole
 * list is saved through DataManager before filtering. The screen then either builds a fresh
 * adapter or explains in the error text why nothing is shown.
 */
package admin.sharedbikes.bloom.activity

import admin.sharedbikes.bloom.App
import admin.sharedbikes.bloom.R
import admin.sharedbikes.bloom.adapters.BloomLockRecyclerViewAdapter
import admin.sharedbikes.bloom.api.API
import admin.sharedbikes.bloom.api.bikelist.BikeData
import admin.sharedbikes.bloom.api.bikelist.BikeListResult
import admin.sharedbikes.bloom.core.AppUtils
import admin.sharedbikes.bloom.database.DataManager
import admin.sharedbikes.bloom.fragment.NearByLocksFragment
import admin.sharedbikes.bloom.lock.LockTypeConstants
import admin.sharedbikes.bloom.utils.logger.Log
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_main2.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MechanicalLockListActivity : AppCompatActivity() {

    /**
     * Built when the activity is constructed; the !! throws NullPointerException if App.retrofit
     * is still null at that point.
     */
    private val bikeAPI: API.Bike = App.retrofit!!.create(API.Bike::class.java)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main2)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        fabAdd.setOnClickListener {
            AppUtils.StartActivity(this, MechanicalLockActivity::class.java)
        }
        errorText.setOnClickListener {

            // Refresh list
            listBikes()
        }

        swipeRefreshLayout.setOnRefreshListener { listBikes() }

        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onResume() {
        super.onResume()

        // Running here rather than only in onCreate reloads the list after returning from
        // MechanicalLockActivity.
        listBikes()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun listBikes() {
        list.setVisibility(View.GONE)
        swipeRefreshLayout.setRefreshing(true)

        errorText.text = "Refreshing mechanical lock list"
        errorText.setVisibility(View.VISIBLE)
        bikeAPI.getBikeList().enqueue(object : Callback<BikeListResult> {
            // A network failure stops the spinner and leaves only the error text visible, so
            // tapping it retries.
            override fun onFailure(call: Call<BikeListResult>?, t: Throwable?) {
                swipeRefreshLayout.setRefreshing(false)
                list.setVisibility(View.GONE)
                errorText.text = getString(R.string.internet_error)
                errorText.setVisibility(View.VISIBLE)
            }

            override fun onResponse(call: Call<BikeListResult>?, response: Response<BikeListResult>?) {
                // Saves the unfiltered data, including non-mechanical locks, before the response's
                // success is checked.
                DataManager.Lock.saveLocks(response?.body()?.data)

                swipeRefreshLayout.setRefreshing(false)
                val bikeDataList = response?.body()?.data?.filter { it.lockType == LockTypeConstants.MECHANICAL }
                // For example, 3 bikes with none of type MECHANICAL filter to an empty list, so
                // the else branch shows the add-a-lock message.
                if (response != null && response.isSuccessful && !bikeDataList.isNullOrEmpty()) {
                    list.setVisibility(View.VISIBLE)
                    // A new adapter is made on each refresh and replaces the old one, so items
                    // from earlier loads don't pile up.
                    val adapter = BloomLockRecyclerViewAdapter(object : NearByLocksFragment.OnListFragmentInteractionListener {
                        override fun onListFragmentInteraction(item: BikeData?) {
                            Log.v(item?.macAddress)

                            val bundle = Bundle()
                            // The selected lock is passed serialised as JSON under the "bikedata"
                            // key.
                            bundle.putString("bikedata", Gson().toJson(item))

                            AppUtils.StartActivity(this@MechanicalLockListActivity, MechanicalLockActivity::class.java, bundle)
                        }
                    })
                    list.adapter = adapter
                    adapter.addAllItem(bikeDataList)
                    errorText.setVisibility(View.GONE)
                } else {
                    // The list stays hidden from the start of listBikes, and tapping this text
                    // retries; an unsuccessful response shows the server's error instead.
                    errorText.text = if (response != null && !response.isSuccessful) API.getAPIError(response) else "There is no mechanical lock in your list,\nplease add one by clicking \"+\" button below"
                }
            }
        })
    }


}
