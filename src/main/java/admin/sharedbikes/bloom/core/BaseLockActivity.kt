/*
 * Runs an add-or-edit screen for a bike's lock. onCreate reads the bike passed as JSON in the
 * intent, fills the number, MAC or unlock code, model and description fields, and picks add or
 * update mode from whether the bike has a name. submit posts the form to the bike API. On success
 * it passes the returned id and update code to subclass hooks, writes a refreshed BikeData to the
 * local lock store, and sets isADeviceAvailable so any later submit is treated as an update.
 * validate checks location and bike number separately, since submit checks neither, and
 * reportAction sends a service-log request whose outcome is ignored.
 */
package admin.sharedbikes.bloom.core

import admin.sharedbikes.bloom.App
import admin.sharedbikes.bloom.R
import admin.sharedbikes.bloom.api.API
import admin.sharedbikes.bloom.api.APIResult
import admin.sharedbikes.bloom.api.bike.AddBikeRequest
import admin.sharedbikes.bloom.api.bike.AddBikeResponce
import admin.sharedbikes.bloom.api.bike.BikeServiceLogRequest
import admin.sharedbikes.bloom.api.bikelist.BikeData
import admin.sharedbikes.bloom.core.base.BaseLocationActivity
import admin.sharedbikes.bloom.core.utils.dialog.AlertDialog
import admin.sharedbikes.bloom.database.DataManager
import admin.sharedbikes.bloom.lock.LockTypeConstants
import admin.sharedbikes.bloom.utils.logger.Log
import admin.sharedbikes.bloom.view.LoginEditText

import android.graphics.Color
import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.support.v7.widget.AppCompatImageView
import android.text.InputType
import android.view.View

import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson

import kotlinx.android.synthetic.main.activity_base_lock.*

import org.jetbrains.anko.backgroundColor

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

// Child views of a LoginEditText
private val LoginEditText.input: TextInputEditText
    get() = findViewById(R.id.input)

/**
 * Like input, this view is looked up again with findViewById on every access rather than cached.
 */
private val LoginEditText.drawableImage: AppCompatImageView
    get() = findViewById(R.id.drawableImage)

private val LoginEditText.textInputLayout: TextInputLayout
    get() = findViewById(R.id.textInputLayout)

/**
 * Subclasses supply the lock-specific hooks, while this class owns the shared form in
 * activity_base_lock and its API calls.
 */
abstract class BaseLockActivity : BaseLocationActivity() {

    companion object {
        val ACTION_UNLOCKED: String = "unlocked"
        val ACTION_LOCKED: String = "locked"
        val ACTION_UNLOCK_CALLED: String = "unlock called"
        val ACTION_LOCK_CALLED: String = "lock called"
    }

    // True when the incoming bike has a non-empty name, or after the first successful submit. It
    // selects the progress text, the toast, and whether the local store updates or saves.
    internal var isADeviceAvailable = false
    // Renames the property's JVM getter to bikeDataValue so that the explicit getBikeData below
    // does not clash with it.
    @get:JvmName("bikeDataValue")
    var bikeData: BikeData? = null
    fun getBikeData() = bikeData

    object ARGS {
        const val BIKE_DATA: String = "bikedata"
    }

    // Called last in a successful submit response, after the local store and isADeviceAvailable
    // have been updated.
    abstract fun onLockUpdated()

    override fun onLocationServicesReady() {
        Log.v("on location services ready")
    }

    override fun onLocationChanged(location: LatLng?) {
        Log.v("on location changed")
    }

    // Receives the bikeId from the response, or 0 when the body, data or id is missing.
    abstract fun updateBikeId(lockid: Int)

    // Only called when the response carries a non-empty updateCode.
    abstract fun updateBikeNumber(updateCode: String?)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base_lock)

        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Gson returns null for a null string, so a missing extra leaves bikeData null and the
        // screen in add mode.
        bikeData = Gson().fromJson<BikeData>(intent.getStringExtra(ARGS.BIKE_DATA), BikeData::class.java)

        // Service admins get read-only fields and no update button.
        if (Preference.instance.isServiceAdmin) {
            bike_no.input.isFocusable = false
            bike_no.input.isClickable = false
            mac_txt.input.isFocusable = false
            mac_txt.input.isClickable = false
            model_txt.input.isFocusable = false
            model_txt.input.isClickable = false
            dicription.input.isFocusable = false
            dicription.input.isClickable = false

            radioTopVersion1.isClickable = false
            radioTopVersion1.isFocusable= false
            radioTopVersion2.isClickable = false
            radioTopVersion2.isFocusable = false

            update.visibility = View.GONE
        }

        // For example, a name of null or "" gives false (add mode), while "12" gives true (update
        // mode).
        isADeviceAvailable = bikeData?.name?.isNotEmpty() ?: false

        bike_no.input.inputType = InputType.TYPE_CLASS_NUMBER
        bike_no.input.hint = "Bike Number"
        bike_no.input.setText(bikeData?.name)
        bike_no.input.backgroundColor = Color.WHITE
        bike_no.drawableImage.setImageResource(R.drawable.cycle_ic)


// If model empty
        var modelText=bikeData?.model
        // A default label is used only when the bike has no model. For example, OMNI with an empty
        // model shows BLOOM1, and a null bikeData falls to the else branch.
        if(modelText.isNullOrEmpty()) {
            modelText = when (bikeData?.lockType) {
                LockTypeConstants.REPUBLIC -> {
                    "Republic LOCK+DOCK"
                }
                LockTypeConstants.LINKA -> {
                    "Linka"
                }
                LockTypeConstants.TOP -> {
                    "Republic RING+"
                }
                LockTypeConstants.OMNI -> {
                    "BLOOM1"
                }
                LockTypeConstants.OMNI_CABLE -> {
                    "BLOOM2"
                }
                LockTypeConstants.BL10 -> {
                    "BL10"
                }
                LockTypeConstants.AXA -> {
                    "AXA"
                }
                else -> {
                    "Mechanical Lock"
                }
            }
        }

        // The v1/v2 choice only applies to TOP locks, so it is hidden for every other type.
        radioGroupVersion.visibility=if(bikeData?.lockType==LockTypeConstants.TOP) View.VISIBLE else View.GONE


        mac_txt.input.hint = if (bikeData?.lockType == LockTypeConstants.MECHANICAL) "Unlock Code" else "Mac Address"
        // This field is editable only when the lock is mechanical, where it holds the unlock code.
        // A null lock type counts as mechanical here.
        mac_txt.input.isFocusable = (bikeData?.lockType ?: LockTypeConstants.MECHANICAL) == LockTypeConstants.MECHANICAL
        mac_txt.input.isClickable = (bikeData?.lockType ?: LockTypeConstants.MECHANICAL) == LockTypeConstants.MECHANICAL
        mac_txt.input.backgroundColor = Color.WHITE
        mac_txt.input.setText(bikeData?.macAddress)
        // Any TOP version other than "v1" or "v2" leaves neither radio button checked.
        if(bikeData?.lockType==LockTypeConstants.TOP&&bikeData?.lockTypeVersion=="v1"){
            radioGroupVersion.check(R.id.radioTopVersion1)
        }else if(bikeData?.lockType==LockTypeConstants.TOP&&bikeData?.lockTypeVersion=="v2"){
            radioGroupVersion.check(R.id.radioTopVersion2)
        }

        mac_txt.drawableImage.setImageResource(R.drawable.mac_icn)

        model_txt.input.setText(modelText)

        model_txt.textInputLayout.setHintEnabled(true);
        model_txt.input.backgroundColor = Color.WHITE
        model_txt.drawableImage.visibility = View.GONE

        dicription.input.hint = "Description"

        if (!Preference.instance.isServiceAdmin)
            dicription.textInputLayout.setHintEnabled(true)

        val desc = bikeData?.description
        dicription.input.setText(if (desc.isNullOrEmpty()) "" else desc)
        dicription.input.backgroundColor = Color.WHITE
        dicription.drawableImage.visibility = View.GONE

        // In add mode the button_container is hidden. In update mode the number and model fields
        // become read-only, so only the MAC or code and the description can change.
        if (!isADeviceAvailable) {
            button_container.visibility = View.GONE
            update.text = "Add Lock"
        } else {
            button_container.visibility = View.VISIBLE
            bike_no.input.isFocusable = false
            bike_no.input.isClickable = false
            model_txt.input.isFocusable = false
            model_txt.input.isClickable = false
        }

    }

    // Both modes send the same add request; the mode only changes the progress text and what
    // happens after the response.
    internal fun submit(bikeNo: Int, model: String, description: String, mac: String, lockType: String, lockCode: String) {

        showProgressDialog(if (isADeviceAvailable) "Updating lock details" else "Adding new Lock")

        val api = App.retrofit!!.create(API.Bike::class.java)
        val req = AddBikeRequest()
        req.bikeNo = bikeNo
        req.model = model
        req.description = description
        req.mac = mac
        req.lockTtype = lockType
        // With no stored location, the null latitude and longitude become the string "null"
        // through toString.
        req.latitude = Preference.instance.location?.latitude.toString()
        req.longitude = Preference.instance.location?.longitude.toString()
        req.preLockCode = lockCode
        // The version is sent only when the model text equals the TOP default label. If neither
        // radio button is checked, "v2" is sent.
        if(model=="Republic RING+"){
            req.lockTypeVersion=if(radioTopVersion1.isChecked) "v1" else "v2"
        }

        // Retrofit on Android delivers these callbacks on the main thread, which is why they can
        // touch views directly.
        api.add(req).enqueue(object : Callback<AddBikeResponce> {
            override fun onResponse(call: Call<AddBikeResponce>, response: Response<AddBikeResponce>) {

                dismissProgressDialog()
                if (response.isSuccessful) {
                    val lockId = response.body()?.data?.bikeId ?: 0
                    updateBikeId(lockId)

                    if (!response.body()?.data?.updateCode.isNullOrEmpty()) {
                        updateBikeNumber(response.body()?.data?.updateCode)
                    }

                    // To refresh the bike data , after lock data is updated

                    val data = BikeData()
                    data.id = response.body()?.data?.bikeId
                    data.name = response.body()?.data?.bikeNo
                    data.description = description
                    data.lockType = lockType
                    data.macAddress = response.body()?.data?.macAddress
                    data.lockTypeVersion=response.body()?.data?.lock_version
                    data.model = model

                    // After an add, the button reads "Update" and isADeviceAvailable is set below,
                    // so a further submit takes the update path.
                    if (isADeviceAvailable) {


                        button_container.visibility = View.GONE
                        // Falls back to id 0 when the response carried no bikeId.
                        DataManager.Lock.updateLock(data, data.id ?: 0)
                    } else {
                        update.text = "Update"
                        button_container.visibility = View.VISIBLE

                        DataManager.Lock.saveLock(data)
                    }

                    // The toast wording is chosen before the flag is set below, so it reflects the
                    // mode at the time of the submit.
                    showToast(if (isADeviceAvailable) "Lock data updated successfully" else "Lock added successfully")
                    isADeviceAvailable = true
                    onLockUpdated()
                } else {
                    // A non-success response shows the API's error text and leaves the form, the
                    // flag and the local store unchanged.
                    AlertDialog.newInstance(this@BaseLockActivity).withMessage(API.getAPIError(response)).withNegativeButton("Ok", null).show()
                }

            }

            // On a network failure only a toast is shown; no hook is called and no state changes.
            override fun onFailure(call: Call<AddBikeResponce>, t: Throwable) {
                dismissProgressDialog()
                showToast(getString(R.string.internet_error))
            }
        })
    }

    // Every check runs without stopping at the first failure, so the location dialog and the field
    // error can both appear. The result is false if either check fails.
    internal fun validate(): Boolean {

        var valid = true

        val loc = Preference.instance.location
        if (loc == null) {
            AlertDialog(this)
                    .withMessage("Location not available")
                    .withPositiveButton("OK") { dialog, which -> }
                    .show()
            valid = false
        }

        val bikeNumber = bike_no.input.text
        if (bikeNumber == null || bikeNumber.isEmpty()) {
            bike_no.input.error = "Required"
            valid = false
        }

        return valid
    }

    // Fire-and-forget: both callbacks are empty, so failures are silent. Latitude and longitude
    // are sent as null when no location is stored.
    fun reportAction(action: String, lockId: String?) {
        val req = BikeServiceLogRequest()
        req.action = action
        req.bikeid = lockId
        req.latitude = Preference.instance.location?.latitude
        req.longtitude = Preference.instance.location?.longitude

        App.retrofit!!.create(API.Bike::class.java).logBikeServiceActions(req).enqueue(object : Callback<APIResult> {
            override fun onFailure(call: Call<APIResult>, t: Throwable) {

            }

            override fun onResponse(call: Call<APIResult>, response: Response<APIResult>) {
            }
        })
    }

}
