/*
 * Home screen that opens BLDevicesActivity, IOTDeviceActivity or ProfileActivity from three
 * tappable labels, attaching the listeners after the layout is set.
 */
package admin.sharedbikes.bloom.activity

import admin.sharedbikes.bloom.R
import admin.sharedbikes.bloom.core.AppUtils
import admin.sharedbikes.bloom.core.base.BaseLocationActivity

import android.os.Bundle
import android.widget.TextView

import com.google.android.gms.maps.model.LatLng

class HomeActivity : BaseLocationActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        (findViewById<TextView>(R.id.bl_devices)).setOnClickListener {
            AppUtils.StartActivity(this, BLDevicesActivity::class.java)
        }

        (findViewById<TextView>(R.id.iot_devices)).setOnClickListener {
            AppUtils.StartActivity(this, IOTDeviceActivity::class.java)
        }

        (findViewById<TextView>(R.id.profile)).setOnClickListener {
            AppUtils.StartActivity(this, ProfileActivity::class.java)
        }
    }

    /**
     * Location updates delivered by BaseLocationActivity are accepted and ignored, and the ready
     * callback below does nothing either.
     */
    override fun onLocationChanged(location: LatLng?) {
    }

    override fun onLocationServicesReady() {
    }
}
