/*
 * Shows e-scooters fetched from the server as both a list and map markers, keeping only those at
 * or below a battery level chosen on a seek bar. loadEscooter sends the request, filters the
 * reply, replaces scooterArrayList, builds a new adapter and calls updateMarkers. The map loads
 * separately, and updateMarkers does nothing until it is ready, so whichever of the two finishes
 * last draws the markers. A tap on a list row or a marker gives an index into scooterArrayList,
 * and showDetails uses it to open EscooterActivity.
 */
package admin.sharedbikes.bloom.activity

import admin.sharedbikes.bloom.App
import admin.sharedbikes.bloom.R
import admin.sharedbikes.bloom.adapters.EscooterListAdapter
import admin.sharedbikes.bloom.api.API
import admin.sharedbikes.bloom.api.escooter.EscooterData
import admin.sharedbikes.bloom.api.escooter.EscooterListResult
import admin.sharedbikes.bloom.core.AppUtils
import admin.sharedbikes.bloom.core.Preference
import admin.sharedbikes.bloom.core.base.BaseActivity
import admin.sharedbikes.bloom.core.base.RecyclerviewClickListener

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.annotation.DrawableRes
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import com.airbnb.lottie.LottieAnimationView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.MarkerOptions

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class IOTDeviceActivity : BaseActivity() {
    lateinit var escooterList: RecyclerView
    private lateinit var adapter: EscooterListAdapter
    var googleMap: GoogleMap? = null
    /**
     * True while the map is hidden; the img_min_map click handler reads it to set both views, then
     * flips it.
     */
    var map_min: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_iotdevice)

        escooterList = findViewById(R.id.escooterList)
        escooterList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        escooterList.setMotionEventSplittingEnabled(false)
        // At this point scooterArrayList is still the empty list from its initializer; each
        // successful load replaces this adapter with a new one.
        adapter = EscooterListAdapter(mListener, scooterArrayList)
        escooterList.adapter = adapter


        val mMapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        // The map can become ready before or after the first loadEscooter reply arrives, so
        // markers are drawn here as well as after each load.
        mMapFragment.getMapAsync(object : OnMapReadyCallback {
            override fun onMapReady(map: GoogleMap?) {
                googleMap = map
                googleMap?.setMapStyle(MapStyleOptions.loadRawResourceStyle(this@IOTDeviceActivity, R.raw.mapstyle))
                updateMarkers()
                googleMap?.setOnMarkerClickListener { marker ->
                    // the snippet holds the marker's index in scooterArrayList
                    val position = marker?.snippet?.toInt()
                    if (position != null) {
                        showDetails(position)
                    }
                    // Returning false leaves Google Maps' default marker handling in place
                    // alongside opening the details screen.
                    false
                }
            }
        })

        loadEscooter()

        findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // A pull to refresh reuses the seek bar's current value as the battery ceiling, so
                // the list keeps the level already chosen.
                loadEscooter(findViewById<SeekBar>(R.id.seek_percent).progress)
            }
        })
        // Loading progress is shown by the Lottie animation, so the refresh spinner starts off and
        // the load callbacks turn it off again.
        findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
        findViewById<SeekBar>(R.id.seek_percent).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // The label follows the thumb while dragging, but the fetch waits for
                // onStopTrackingTouch, so one drag sends one request.
                findViewById<TextView>(R.id.txt_battery_range_end).text = progress.toString()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                loadEscooter(seekBar?.progress)
            }
        })
        findViewById<ImageView>(R.id.img_min_map).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // On the first click map_min is false, so the map is hidden and the minimised
                // label shown; the next click reverses it.
                findViewById<RelativeLayout>(R.id.lay_map).visibility = if (map_min) View.VISIBLE else View.GONE
                findViewById<TextView>(R.id.txt_map_minimised).visibility = if (!map_min) View.VISIBLE else View.GONE
                map_min = !map_min

            }
        })

    }


    /**
     * Each successful load replaces this list rather than changing it, so indexes from the adapter
     * and marker snippets refer to the list that was current when they were built.
     */
    var scooterArrayList: ArrayList<EscooterData> = ArrayList()

    /**
     * The same listener is passed to every adapter this screen creates, so row taps always index
     * into the current scooterArrayList.
     */
    private var mListener: RecyclerviewClickListener = object : RecyclerviewClickListener {
        override fun onClick(v: View, position: Int) {
            showDetails(position)


        }

        override fun onNavigationClicked(v: View, position: Int) {
            val latitude = scooterArrayList.get(position).latitude
            val longitude = scooterArrayList.get(position).longitude
            // The destination is written as "latitude,longitude". For example, 52.37 and 4.89 give
            // destination=52.37,4.89.
            val mapsIntentUri = Uri.Builder()
                    .scheme("https")
                    .authority("www.google.com")
                    .appendPath("maps")
                    .appendPath("dir")
                    .appendPath("")
                    .appendQueryParameter("api", "1")
                    .appendQueryParameter("destination", "$latitude,$longitude")
                    .build().toString()
            Log.d("Directions", mapsIntentUri)
            val mapIntent = Intent(Intent.ACTION_VIEW)
            mapIntent.data = Uri.parse(mapsIntentUri)
            // ACTION_VIEW on an https URL lets the system pick whichever installed app handles it.
            startActivity(mapIntent)
        }
    }

    /**
     * With no argument the ceiling is 100. A null progress from the seek listener also becomes
     * 100. The same value is sent to the server and used again for filtering below. For example, a
     * range of 30 keeps a scooter at 30% and drops one at 31%.
     */
    private fun loadEscooter(range: Int? = 100) {
        // The animation stays visible until onResponse or onFailure hides it.
        this.findViewById<LottieAnimationView>(R.id.animationView).visibility = View.VISIBLE
        App.retrofit!!.create(API.Escooter::class.java)
                .getEscooterList(range ?: 100)
                .enqueue(object : Callback<EscooterListResult> {
                    override fun onResponse(call: Call<EscooterListResult>, response: Response<EscooterListResult>) {
                        findViewById<LottieAnimationView>(R.id.animationView)?.visibility = View.GONE
                        findViewById<SwipeRefreshLayout>(R.id.refresh)?.isRefreshing = false

                        if (response.isSuccessful) {
                            val result = response.body()!!
                            // A null result keeps the previous list and markers on screen; an
                            // empty one clears them.
                            if (result.data != null) {
                                // keep only scooters whose battery is at or below the chosen level
                                scooterArrayList = ArrayList(
                                        result.data!!.filter { it.battery_percentage <= (range ?: 100) }
                                )
                                // A fresh adapter over the new list is used because the old
                                // adapter still holds the previous list instance.
                                adapter = EscooterListAdapter(mListener, scooterArrayList)
                                escooterList.adapter = adapter
                                updateMarkers()
                            }
                        } else {
                            // Both a non-successful response and an onFailure call leave the
                            // current list and markers unchanged and show only a toast.
                            showToast("Oops! something went wrong")
                        }

                    }

                    // This path runs for network errors or an unreadable reply; both loading
                    // indicators are cleared the same way as in onResponse.
                    override fun onFailure(call: Call<EscooterListResult>, t: Throwable) {
                        t.stackTrace
                        findViewById<LottieAnimationView>(R.id.animationView)?.visibility = View.GONE
                        findViewById<SwipeRefreshLayout>(R.id.refresh)?.isRefreshing = false

                        showToast("Oops! something went wrong")

                    }
                })
    }


    /**
     * This is called with an adapter position or a marker's snippet index. Both refer to the
     * current scooterArrayList, and any index outside it throws. Missing coordinates are sent as
     * 0.0 so the bundle always gets a number.
     */
    fun showDetails(position: Int) {
        val imei = scooterArrayList.get(position).imei
        val name = scooterArrayList.get(position).name
        val type = scooterArrayList.get(position).asset_type
        val batteryPercentage = scooterArrayList.get(position).battery_percentage
        val escooterID = scooterArrayList.get(position).escooter_id
        val lat = scooterArrayList.get(position).latitude ?: 0.0
        val lng = scooterArrayList.get(position).longitude ?: 0.0

        val i = Intent(this, EscooterActivity::class.java)
        val b = Bundle()
        b.putString("imei", imei)
        b.putString("name", name)
        b.putString("type", type)
        b.putInt("battery", batteryPercentage)
        b.putString("id", escooterID)
        b.putDouble("lat", lat)
        b.putDouble("longt", lng)
        i.putExtras(b)
        startActivity(i)
    }

    fun updateMarkers() {
        // Before onMapReady has run there is no map to draw on; onMapReady calls this again once
        // it exists.
        if (googleMap == null) return

        // Old markers carry indexes into the previous list, so all of them are removed before new
        // ones are added.
        googleMap?.clear()
        // The camera first moves to the saved location at zoom 15 with no tilt or bearing. The
        // scooter loop below overrides this if any scooter has coordinates.
        if (Preference.getInstance().location != null) {
            googleMap?.animateCamera(CameraUpdateFactory
                    .newCameraPosition(CameraPosition(Preference.getInstance().location, (15).toFloat(), 0f, 0f))
            )
        }

        // Each marker's snippet is its index, so markers must be rebuilt every time
        // scooterArrayList is replaced, or a tap opens the wrong scooter. The camera is animated
        // to every scooter in turn, so it ends on the last one with a position; a scooter without
        // one gets no marker.
        for (i in 0 until scooterArrayList.size) {
            val scooter = scooterArrayList.get(i)
            if (scooter.latitude == null || scooter.longitude == null) continue
            // The snippet is the string form of i, e.g. "3", which the marker click listener turns
            // back into an Int.
            googleMap?.addMarker(MarkerOptions().icon(getBikeMarker(scooter)).position(LatLng(
                    scooter.latitude!!, scooter.longitude!!
            )).zIndex(100f).snippet("" + i))

            googleMap?.animateCamera(CameraUpdateFactory
                    .newCameraPosition(CameraPosition(LatLng(scooter.latitude!!, scooter.longitude!!), (15).toFloat(), 0f, 0f))
            )
        }
    }

    /**
     * The icon is chosen by asset_type and a battery band: below 20 dead, 20–49 low, 50–74 med, 75
     * and up full. For example, 49 gives low and 50 gives med. Any asset_type other than "e-trike"
     * gets scooter icons.
     */
    private fun getBikeMarker(bike: EscooterData): BitmapDescriptor {
        getBitmapDescriptor(if (bike.asset_type == "e-trike") {
            R.drawable.etrike_unselected_bat_full
        } else {
            R.drawable.escooter_unselected_bat_full
        })
        return if (bike.battery_percentage < 20) {
            getBitmapDescriptor(if (bike.asset_type == "e-trike") {
                R.drawable.etrike_unselected_bat_dead
            } else {
                R.drawable.escooter_unselected_bat_dead
            })

        } else if (bike.battery_percentage < 50) {
            getBitmapDescriptor(if (bike.asset_type == "e-trike") {
                R.drawable.etrike_unselected_bat_low
            } else {
                R.drawable.escooter_unselected_bat_low
            })

        } else if (bike.battery_percentage < 75) {
            getBitmapDescriptor(if (bike.asset_type == "e-trike") {
                R.drawable.etrike_unselected_bat_med
            } else {
                R.drawable.escooter_unselected_bat_med
            })
        } else {
            getBitmapDescriptor(if (bike.asset_type == "e-trike") {
                R.drawable.etrike_unselected_bat_full
            } else {
                R.drawable.escooter_unselected_bat_full
            })
        }
    }


    /**
     * This is reached only through updateMarkers after googleMap is set, so the Maps SDK is
     * already initialised when fromResource runs.
     */
    private fun getBitmapDescriptor(@DrawableRes id: Int): BitmapDescriptor {
        return BitmapDescriptorFactory.fromResource(id)
    }

    /**
     * Back does not use the default behaviour here; instead it goes through
     * AppUtils.ClearStartActivity with HomeActivity.
     */
    override fun onBackPressed() {
        AppUtils.ClearStartActivity(this, HomeActivity::class.java)
    }

}
