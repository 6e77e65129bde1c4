/*
 * Shows nearby e-scooters as a list and as map markers, filtered by a maximum battery percentage
 * set on a seek bar. loadEscooter fetches the list over Retrofit and replaces scooterArrayList. It
 * then builds a new list adapter and calls updateMarkers, so list rows and markers share the same
 * indices. List taps, navigation taps and marker taps all turn an index into that list into an
 * action. The map arrives asynchronously, so updateMarkers does nothing until the getMapAsync
 * callback stores googleMap and calls it again.
 */
package admin.sharedbikes.bloom.fragment

import admin.sharedbikes.bloom.App
import admin.sharedbikes.bloom.R
import admin.sharedbikes.bloom.activity.EscooterActivity
import admin.sharedbikes.bloom.adapters.EscooterListAdapter
import admin.sharedbikes.bloom.api.API
import admin.sharedbikes.bloom.api.escooter.EscooterData
import admin.sharedbikes.bloom.api.escooter.EscooterListResult
import admin.sharedbikes.bloom.core.Preference
import admin.sharedbikes.bloom.core.base.BaseFragment
import admin.sharedbikes.bloom.core.base.RecyclerviewClickListener

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.annotation.DrawableRes
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import com.airbnb.lottie.LottieAnimationView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NearbyEscootersFragment : BaseFragment() {

    /**
     * Replaced on every successful load so that it is bound to the new list object.
     */
    private lateinit var adapter: EscooterListAdapter
    lateinit var escooterList: RecyclerView

    /**
     * Null until the getMapAsync callback runs; updateMarkers checks it before drawing.
     */
    internal var googleMap: GoogleMap? = null
    /**
     * True while the map layout is hidden; flipped by the img_min_map click handler.
     */
    var map_min: Boolean = false

    /**
     * The one index source for rows, marker snippets and detail screens. Each load assigns a new
     * list rather than changing this one, so the adapter and markers are rebuilt right after each
     * assignment.
     */
    var scooterArrayList: ArrayList<EscooterData> = ArrayList()

    /**
     * Throws if the view is not yet created or already destroyed, so it is used only where the
     * view surely exists; the network callbacks use view? instead.
     */
    private fun requireView() = view!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val v = inflater.inflate(R.layout.fragment_nearby_escooter, null)

        escooterList = v.findViewById<View>(R.id.escooterList) as RecyclerView
        escooterList.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        // Stops one touch gesture from being split across two rows, so two rows cannot be tapped
        // at once.
        escooterList.isMotionEventSplittingEnabled = false

        if (v.findViewById<RecyclerView>(R.id.escooterList) is RecyclerView) {

            // Starts on the empty list; the first successful load swaps in a filled adapter.
            adapter = EscooterListAdapter(mListener, scooterArrayList)
            val recyclerView = v.findViewById<View>(R.id.escooterList) as RecyclerView
            recyclerView.adapter = adapter

        }

        return v
    }

    /**
     * Property initializers run during construction, before onCreateView, so the adapter never
     * receives an uninitialised listener.
     */
    private var mListener: RecyclerviewClickListener = object : RecyclerviewClickListener {
        override fun onNavigationClicked(view: View, position: Int) {

            val latitude = scooterArrayList[position].latitude
            val longitude = scooterArrayList[position].longitude

            val builder = Uri.Builder()
            builder.scheme("https")
                    .authority("www.google.com")
                    .appendPath("maps")
                    .appendPath("dir")
                    .appendPath("")
                    .appendQueryParameter("api", "1")
                    .appendQueryParameter("destination", "$latitude,$longitude")

            var url = builder.build().toString()
            Log.d("Directions", url)

            // ACTION_VIEW lets the system pick a maps app or a browser to handle the URL.
            val i = Intent(Intent.ACTION_VIEW).setData(Uri.parse(url))
            context!!.startActivity(i)
        }

        override fun onClick(view: View, position: Int) {

            showDetails(position)

        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The map is a child fragment declared in this layout; the cast throws if R.id.map is not
        // a SupportMapFragment.
        val mapFragment = childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync { googleMap ->

            this@NearbyEscootersFragment.googleMap = googleMap

            this@NearbyEscootersFragment.googleMap?.setMapStyle(MapStyleOptions.loadRawResourceStyle(
                    context, R.raw.mapstyle))

            // Draws whatever list is present when the map arrives, covering the case where the
            // first load finished before the map was ready.
            updateMarkers()

            this@NearbyEscootersFragment.googleMap?.setOnMarkerClickListener(object : GoogleMap.OnMarkerClickListener {
                // Every marker from updateMarkers carries its list index as the snippet.
                override fun onMarkerClick(marker: Marker?): Boolean {

                    // The marker snippet holds the index into scooterArrayList
                    var index = marker?.snippet?.toInt()

                    if (index != null) {
                        showDetails(index)
                    }

                    // Returning false keeps the map's default marker behaviour (centering the
                    // camera and showing the info window) in addition to opening the details
                    // screen.
                    return false
                }
            })
        }

        // First load with no argument, so the limit defaults to 100 and only scooters at or below
        // 100 percent are kept.
        loadEscooter()

        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // Refresh reuses the current seek bar value, so the battery filter persists across
                // pulls.
                loadEscooter(requireView().findViewById<SeekBar>(R.id.seek_percent).progress)
            }
        })

        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false

        requireView().findViewById<SeekBar>(R.id.seek_percent).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {

                // The label follows the drag live, while the reload waits until the finger lifts.
                requireView().findViewById<TextView>(R.id.txt_battery_range_end).text = progress.toString()

            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

                // A null seekBar passes null explicitly; this bypasses the default parameter, and
                // loadEscooter's ?: 100 turns it into 100.
                loadEscooter(seekBar?.progress)

            }
        })


        requireView().findViewById<ImageView>(R.id.img_min_map).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                // Reads map_min before flipping it. From false, the map is hidden and the
                // minimised label is shown, and then map_min becomes true.
                requireView().findViewById<RelativeLayout>(R.id.lay_map).visibility = if (map_min) View.VISIBLE else View.GONE
                requireView().findViewById<TextView>(R.id.txt_map_minimised).visibility = if (!map_min) View.VISIBLE else View.GONE

                map_min = !map_min
            }
        })


    }

    /**
     * position must be a valid index into the current scooterArrayList; the values reach
     * EscooterActivity under the bundle keys used below.
     */
    internal fun showDetails(position: Int) {
        val imei = scooterArrayList[position].imei
        val name = scooterArrayList[position].name
        val type = scooterArrayList[position].asset_type
        val battery = scooterArrayList[position].battery_percentage
        val scooter_id = scooterArrayList[position].escooter_id

        // A missing coordinate is sent as 0.0 rather than left out.
        val lat = scooterArrayList[position].latitude?.toDouble() ?: 0.0
        val lng = scooterArrayList[position].longitude?.toDouble() ?: 0.0

        val intent = Intent(context, EscooterActivity::class.java)
        // Create a Bundle object
        val bundle = Bundle()
        bundle.putString("imei", imei)
        bundle.putString("name", name)
        bundle.putString("type", type)
        bundle.putInt("battery", battery)
        bundle.putString("id", scooter_id)
        bundle.putDouble("lat", lat)
        bundle.putDouble("longt", lng)

        // Put the Bundle in the extras of the Intent
        intent.putExtras(bundle)
        startActivity(intent)
    }

    /**
     * The default applies only when the argument is omitted; an explicit null is also turned into
     * 100 by the ?: below.
     */
    private fun loadEscooter(battery_percentage: Int? = 100) {

        // The animation stays visible until onResponse or onFailure hides it.
        requireView().findViewById<LottieAnimationView>(R.id.animationView).visibility = View.VISIBLE
        App.retrofit!!.create(API.Escooter::class.java)
                .getEscooterList(battery_percentage ?: 100)
                .enqueue(object : Callback<EscooterListResult> {
                    override fun onResponse(call: Call<EscooterListResult>, response: Response<EscooterListResult>) {

                        // view? is used because the response can arrive after the fragment's view
                        // is destroyed.
                        view?.findViewById<LottieAnimationView>(R.id.animationView)?.visibility = View.GONE
                        view?.findViewById<SwipeRefreshLayout>(R.id.refresh)?.isRefreshing = false

                        // On a non-2xx response a toast is shown and the current list and markers
                        // stay as they are.
                        if (response.isSuccessful) {

                            val result = response.body()

                            // A null result leaves the previous list and markers on screen; an
                            // empty one clears them.
                            if (result!!.data != null) {

                                // The list is also filtered on the client. With a limit of 40,
                                // scooters at 35 and 40 are kept and one at 41 is dropped.
                                scooterArrayList = ArrayList(result.data!!.filter { it.battery_percentage <= (battery_percentage
                                        ?: 100) })
                                adapter = EscooterListAdapter(mListener, scooterArrayList)
                                escooterList.adapter = adapter

                                // Redraws the markers so their snippet indices match the new list.
                                updateMarkers()
                            }

                        } else {
                            showToast("Oops! something went wrong")
                        }
                    }

                    override fun onFailure(call: Call<EscooterListResult>, t: Throwable) {
                        view?.findViewById<LottieAnimationView>(R.id.animationView)?.visibility = View.GONE
                        view?.findViewById<SwipeRefreshLayout>(R.id.refresh)?.isRefreshing = false

                        showToast("Oops! something went wrong")

                    }
                })
    }


    internal fun updateMarkers() {

        // No map yet; the getMapAsync callback calls this again once the map is set.
        if (googleMap == null) {
            return
        }

        // Removes all earlier markers so scooters dropped by a new filter disappear.
        googleMap?.clear()

        // Starts the camera at the saved location at zoom 15, with no tilt and no bearing.
        if (Preference.getInstance().getLocation() != null) {

            googleMap?.animateCamera(CameraUpdateFactory.newCameraPosition(
                    CameraPosition(Preference.getInstance().getLocation(),
                            15f,
                            0.0f,
                            0.0f)))
        }

        for (i in 0 until scooterArrayList.size) {

            val bikeData: EscooterData = scooterArrayList[i]
            // A scooter without a position gets no marker.
            val latitude = bikeData.latitude ?: continue
            val longitude = bikeData.longitude ?: continue

            // zIndex 100 draws these markers above any marker with a lower z value; the snippet
            // i.toString() is what onMarkerClick parses back.
            googleMap?.addMarker(
                    MarkerOptions().icon(getBikeMarker(bikeData))
                            .position(LatLng(latitude,
                                    longitude))
                            .zIndex(100F)
                            .snippet(i.toString()))

            // The camera moves once per scooter, so it ends on the last one in the list with a
            // position. If there is none, the camera stays on the saved location.
            googleMap?.animateCamera(CameraUpdateFactory.newCameraPosition(
                    CameraPosition(LatLng(latitude, longitude),
                            15f,
                            0.0f,
                            0.0f)))
        }

    }

    /**
     * Picks the icon by battery: below 20 is dead, below 50 is low, below 75 is medium, and
     * anything else is full. So 20 shows low, 74 shows medium and 75 shows full. An asset_type of
     * exactly "e-trike" uses trike icons; any other value uses scooter icons.
     */
    private fun getBikeMarker(bike: EscooterData): BitmapDescriptor {
        val DEAD = 20
        val LOW = 50
        val MED = 75

        var markerRes = getBitmapDescriptor(if (bike.asset_type == "e-trike") R.drawable.etrike_unselected_bat_full else R.drawable.escooter_unselected_bat_full)

        when {
            bike.battery_percentage < DEAD -> markerRes = getBitmapDescriptor(if (bike.asset_type == "e-trike") R.drawable.etrike_unselected_bat_dead else R.drawable.escooter_unselected_bat_dead)
            bike.battery_percentage < LOW -> markerRes = getBitmapDescriptor(if (bike.asset_type == "e-trike") R.drawable.etrike_unselected_bat_low else R.drawable.escooter_unselected_bat_low)
            bike.battery_percentage < MED -> markerRes = getBitmapDescriptor(if (bike.asset_type == "e-trike") R.drawable.etrike_unselected_bat_med else R.drawable.escooter_unselected_bat_med)
            else -> markerRes = getBitmapDescriptor(if (bike.asset_type == "e-trike") R.drawable.etrike_unselected_bat_full else R.drawable.escooter_unselected_bat_full)
        }

        return markerRes
    }

    private fun getBitmapDescriptor(@DrawableRes resId: Int): BitmapDescriptor {
        return BitmapDescriptorFactory.fromResource(resId)
    }

    companion object {
        /**
         * Takes no arguments, so nothing is stored in the fragment's arguments bundle.
         */
        fun newInstance(): NearbyEscootersFragment {

            return NearbyEscootersFragment()
        }
    }

}
