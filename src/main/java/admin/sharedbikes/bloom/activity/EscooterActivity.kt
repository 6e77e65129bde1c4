/*
 * Shows one e-scooter or e-trike passed in through intent extras: its details, a marker on a
 * styled map whose icon follows the battery level, a directions link, and buttons that send remote
 * commands. Each command goes through escootActions, which waits two seconds under a progress
 * dialog and then posts it. Lock and unlock then hand over to checkStatus, which queries until the
 * reported status matches and then logs the action through reportAction. The imei, id, type,
 * battery and coordinate fields are set once in onCreate and read by every later step.
 */
package admin.sharedbikes.bloom.activity

import admin.sharedbikes.bloom.App
import admin.sharedbikes.bloom.R
import admin.sharedbikes.bloom.api.API
import admin.sharedbikes.bloom.api.APIResult
import admin.sharedbikes.bloom.api.bike.BikeServiceLogRequest
import admin.sharedbikes.bloom.api.escooter.EscooterActionResult
import admin.sharedbikes.bloom.api.escooter.EscooterStausRequest
import admin.sharedbikes.bloom.core.Preference
import admin.sharedbikes.bloom.core.base.BaseActivity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.annotation.DrawableRes
import android.util.Log
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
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

class EscooterActivity : BaseActivity() {

    var id = ""
    var imei = ""
    var lat: Double = 0.toDouble()
    var longt: Double = 0.toDouble()
    /**
     * Battery percentage from the extras; it is shown as text and picks the marker icon in
     * getBikeMarker.
     */
    var battery: Int = 0
    var type: String = ""
    private var googleMap: GoogleMap? = null
    var map_min: Boolean = false

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_escooter)

        val extras = intent.extras
        // A missing imei or id extra makes the !! throw here, while getDouble and getInt give 0.0
        // and 0 when their extra is absent.
        this.imei = extras.getString("imei")!!
        this.type = extras.getString("type")
        val no = extras.getString("name")
        this.id = extras.getString("id")!!
        lat = extras.getDouble("lat")
        longt = extras.getDouble("longt")
        battery = extras.getInt("battery")

        (findViewById<TextView>(R.id.text_escooter_type)).text = type
        (findViewById<TextView>(R.id.text_escooter_imei)).text = imei
        (findViewById<TextView>(R.id.text_escooter_no)).text = no
        (findViewById<TextView>(R.id.text_escooter_battery)).text = battery.toString() + "%"

        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        // All map work waits for this callback, and updateMarkers is only reached once googleMap
        // is set.
        mapFragment.getMapAsync { map: GoogleMap ->
            googleMap = map
            map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.mapstyle))
            updateMarkers()
        }

        (findViewById<ImageView>(R.id.img_nav)).setOnClickListener { v ->
            val builder = Uri.Builder()
            // appendPath("") adds the trailing slash before the query, and the destination is sent
            // as "lat,longt", e.g. destination=59.33,18.06; the link opens in whatever app handles
            // ACTION_VIEW for it.
            builder.scheme("https").authority("www.google.com").appendPath("maps").appendPath("dir").appendPath("")
                    .appendQueryParameter("api", "1")
                    .appendQueryParameter("destination", lat.toString() + "," + longt.toString())
            val url = builder.build().toString()
            Log.d("Directions", url)
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(url)
            startActivity(i)
        }

        (findViewById<RelativeLayout>(R.id.lock)).setOnClickListener {
            // Each button passes three values: the command name sent to the server, the toast
            // shown on success and the progress-dialog text.
            escootActions("lock", "Escooter locked", "Locking...")
        }

        (findViewById<RelativeLayout>(R.id.unlock)).setOnClickListener {
            escootActions("unlock", "Escooter unlocked", "Unlocking...")
        }
        (findViewById<RelativeLayout>(R.id.voice)).setOnClickListener {
            escootActions("play_voice", "Escooter voice success", "Playing voice...")
        }
        (findViewById<RelativeLayout>(R.id.light_on)).setOnClickListener {
            escootActions("h_l_on", "Escooter light on", "Turning on light...")
        }
        (findViewById<RelativeLayout>(R.id.lights_off)).setOnClickListener {
            escootActions("h_l_off", "Escooter light off", "Turning off light...")
        }
    }

    private fun updateMarkers() {
        // Guards calls made before getMapAsync has delivered the map.
        if (googleMap == null) return
        googleMap?.clear()
        if (Preference.getInstance().location != null)
            // When a stored location exists the camera starts moving toward it, but the animation
            // below replaces it, so the view ends centred on the scooter at zoom 15.
            googleMap?.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition(Preference.getInstance().location, 15f, 0f, 0f)))

        googleMap?.addMarker(MarkerOptions().icon(getBikeMarker()).position(LatLng(lat, longt)).zIndex(100f))
        googleMap?.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition(LatLng(lat, longt), 15f, 0f, 0f)))
    }

    private fun getBikeMarker(): BitmapDescriptor {
        val bike_marker = getBitmapDescriptor(if (type == "e-trike") R.drawable.etrike_unselected_bat_full else R.drawable.escooter_unselected_bat_full)
        // Battery bands choose the icon, and the type only switches between the e-trike and
        // scooter sets: 0–19 dead, 20–49 low, 50–74 medium, 75 and up full. Battery 45 gives the
        // low icon, and 0 from a missing extra gives dead.
        return when {
            battery < 20 -> getBitmapDescriptor(if (type == "e-trike") R.drawable.etrike_unselected_bat_dead else R.drawable.escooter_unselected_bat_dead)
            battery < 50 -> getBitmapDescriptor(if (type == "e-trike") R.drawable.etrike_unselected_bat_low else R.drawable.escooter_unselected_bat_low)
            battery < 75 -> getBitmapDescriptor(if (type == "e-trike") R.drawable.etrike_unselected_bat_med else R.drawable.escooter_unselected_bat_med)
            else -> getBitmapDescriptor(if (type == "e-trike") R.drawable.etrike_unselected_bat_full else R.drawable.escooter_unselected_bat_full)
        }
    }

    private fun getBitmapDescriptor(@DrawableRes resId: Int): BitmapDescriptor {
        return BitmapDescriptorFactory.fromResource(resId)
    }

    private fun escootActions(action: String, msg: String, msg_action: String) {
        showProgressDialog(msg_action)
        // The Handler is created on the main thread inside a click, so the request is built and
        // enqueued there after a fixed 2000 ms while the progress dialog is already showing.
        Handler().postDelayed(
                {
                    // App.getRetrofit() must return a non-null instance here, or the !! throws
                    // inside the delayed block.
                    val escoter = App.getRetrofit()!!.create<API.Escooter>(API.Escooter::class.java)
                    val actions: Call<EscooterActionResult>
                    // Service admins send their stored location with the command; with none stored
                    // yet, the command goes without it.
                    actions = if (Preference.getInstance().isServiceAdmin)
                        escoter.getActionService(action, imei, Preference.getInstance().location?.latitude, Preference.getInstance().location?.longitude)
                    else
                        escoter.getActions(action, imei)

                    actions.enqueue(object : Callback<EscooterActionResult> {
                        override fun onResponse(call: Call<EscooterActionResult>, response: Response<EscooterActionResult>) {
                            if (response.isSuccessful) {
                                // Lock and unlock keep the dialog open and confirm through
                                // checkStatus; any other command counts as done once the response
                                // is successful.
                                if (action == "lock" || action == "unlock") {
                                    checkStatus(action, msg)
                                } else {
                                    dismissProgressDialog()
                                    Toast.makeText(this@EscooterActivity, msg, Toast.LENGTH_LONG).show()
                                }
                                return
                            }
                            dismissProgressDialog()
                            // On 403 to a lock or unlock the status is still checked, so a scooter
                            // already in the requested state is still reported and announced.
                            if (response.code() == 403 && (action == "lock" || action == "unlock")) {
                                checkStatus(action, msg)
                            }
                            // The error toast is shown for every unsuccessful response, including
                            // the 403 case whose status check is still running.
                            Toast.makeText(this@EscooterActivity, API.getAPIError(response), Toast.LENGTH_LONG).show()
                        }

                        override fun onFailure(call: Call<EscooterActionResult>, t: Throwable) {
                            dismissProgressDialog()
                            Toast.makeText(this@EscooterActivity, "Check your internet connection", Toast.LENGTH_LONG).show()
                        }
                    })
                }, 2000)

    }

    // Polls the scooter status until it reflects the requested lock state
    internal fun checkStatus(action: String, msg: String) {
        val apiService = App.getRetrofit()!!.create<API.Escooter>(API.Escooter::class.java)
        val request = EscooterStausRequest()
        request.imei = imei
        apiService.getEscooterStatus(request).enqueue(object : Callback<APIResult> {
            override fun onResponse(call: Call<APIResult>, response: Response<APIResult>) {
                if (response.isSuccessful) {
                    // Status 1 is read as locked and 0 as unlocked. Any other value, or a body
                    // without data, sends another status request at once, so the dialog only
                    // closes on a match, an error response or a network failure.
                    if (action == "lock" && response.body()?.data?.status == 1) {
                        dismissProgressDialog()
                        // Only a confirmed state change is logged, with the past-tense action and
                        // the vehicle id from the extras.
                        reportAction("locked", id)
                        Toast.makeText(this@EscooterActivity, msg, Toast.LENGTH_LONG).show()
                    } else if (action == "unlock" && response.body()?.data?.status == 0) {
                        dismissProgressDialog()
                        reportAction("unlocked", id)
                        Toast.makeText(this@EscooterActivity, msg, Toast.LENGTH_LONG).show()
                    } else {
                        checkStatus(action, msg)
                    }
                } else {
                    dismissProgressDialog()
                    Toast.makeText(this@EscooterActivity, API.getAPIError(response), Toast.LENGTH_LONG).show()
                }
            }

            override fun onFailure(call: Call<APIResult>, t: Throwable) {
                dismissProgressDialog()
                Toast.makeText(this@EscooterActivity, "Check your internet connection", Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * Sends a service log entry with the stored location, whose coordinates are null when none is
     * stored. Both callbacks are empty, so the result of the log is never shown.
     */
    private fun reportAction(action: String, escoot_id: String) {
        val request = BikeServiceLogRequest()
        request.action = action
        request.bikeid = escoot_id
        request.latitude = Preference.getInstance().location?.latitude
        request.longtitude = Preference.getInstance().location?.longitude

        val apiService = App.getRetrofit()!!.create<API.Bike>(API.Bike::class.java)
        apiService.logBikeServiceActions(request).enqueue(object : Callback<APIResult> {
            override fun onResponse(call: Call<APIResult>, response: Response<APIResult>) {}

            override fun onFailure(call: Call<APIResult>, t: Throwable) {}
        })
    }
}
