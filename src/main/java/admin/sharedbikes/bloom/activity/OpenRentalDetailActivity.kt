/*
 * Shows one open rental so an admin can end it. onPostCreate reads the trip id, lock code, name
 * and email from the launching intent, then getRentaldetails fetches the trip report to prefill
 * the charge and list recent rentals. On submit, endRental builds an end-rental request from the
 * stored trip id and lock code, the location held in Preference and the form text. The charge
 * field stays locked until the change link is tapped. A successful end closes the screen; every
 * other outcome shows a toast.
 */
package admin.sharedbikes.bloom.activity

import admin.sharedbikes.bloom.App
import admin.sharedbikes.bloom.R
import admin.sharedbikes.bloom.adapters.RentalHistoryAdapter
import admin.sharedbikes.bloom.api.API
import admin.sharedbikes.bloom.api.APIResult
import admin.sharedbikes.bloom.api.rental.EndRentalRequest
import admin.sharedbikes.bloom.api.rental.RentalDetails
import admin.sharedbikes.bloom.core.Preference
import admin.sharedbikes.bloom.core.base.BaseActivity
import admin.sharedbikes.bloom.utils.logger.Log
import admin.sharedbikes.bloom.utils.roundTo2DecimalPlaces

import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.support.v7.widget.AppCompatButton
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class OpenRentalDetailActivity : BaseActivity() {
    /**
     * Intent extra keys that callers use when starting this screen; onPostCreate reads them.
     */
    object ARGS {
        const val TRIP_ID = "trip_id"
        const val LOCK_CODE = "lock_code"
        const val NAME = "name"
        const val EMAIL = "email"
    }

    /**
     * tripId and lockCode are set from extras in onPostCreate and sent later by endRental; name
     * and email extras go straight to the views instead.
     */
    var tripId: String = "0"
    var lockCode: String = ""
    var email: String = ""
    var name: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_open_rental_detail)
        supportActionBar?.hide()

        findViewById<ImageView>(R.id.buttonBack).setOnClickListener {
            onBackPressed()
        }

    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Extras are read here so tripId is set before the fetch below and before any submit click
        // can call endRental.
        tripId = intent.getStringExtra(ARGS.TRIP_ID)
        lockCode = intent.getStringExtra(ARGS.LOCK_CODE)
        findViewById<AppCompatTextView>(R.id.textUserName).text = intent.getStringExtra(ARGS.NAME)
        findViewById<AppCompatTextView>(R.id.textUserEmail).text = intent.getStringExtra(ARGS.EMAIL)

        findViewById<AppCompatButton>(R.id.buttonSubmit).setOnClickListener {
            endRental()
        }

        // The unlock is one-way: the field is enabled, the link is removed, and nothing here locks
        // the field again.
        findViewById<TextView>(R.id.textChangeRentalCharge).setOnClickListener {
            findViewById<TextInputEditText>(R.id.textChargeAmount).isEnabled = true
            findViewById<TextView>(R.id.textChangeRentalCharge).visibility = View.GONE
        }
        // The field starts disabled, so the estimate prefilled by getRentaldetails is sent
        // unchanged unless the admin unlocks it.
        findViewById<TextInputEditText>(R.id.textChargeAmount).isEnabled = false


        getRentaldetails()

    }


    /**
     * Fetches the report for tripId. Every callback path dismisses the progress dialog first, then
     * either fills the views or shows the same failure toast.
     */
    private fun getRentaldetails() {
        showProgressDialog("Getting open rentals ...")

        App.retrofit!!.create(API.Rental::class.java).getPreviousRentalReport(tripId).enqueue(object  : retrofit2.Callback<RentalDetails> {
            override fun onFailure(call: Call<RentalDetails>, t: Throwable) {
                dismissProgressDialog()
                showToast("Failed to get trip details, please try again")
            }

            override fun onResponse(call: Call<RentalDetails>, response: Response<RentalDetails>) {
                dismissProgressDialog()
                if (response.isSuccessful && response.body() != null) {

                    if (response.body()!!.data != null) {
                        // With no estimated charge the field stays empty for the admin to fill in.
                        (findViewById<TextInputEditText>(R.id.textChargeAmount)).setText(response.body()?.data?.estimatedCharge?.roundTo2DecimalPlaces()?.toString() ?: "")
                        // The empty-state text and the list are toggled opposite ways. With 3
                        // recent rentals the list shows and the text hides; a null list counts as
                        // 0, so the text shows.
                        findViewById<TextView>(R.id.textNoHistoryError).visibility = if ((response.body()?.data?.recentRentals?.size ?: 0) > 0) View.GONE else View.VISIBLE
                        findViewById<RecyclerView>(R.id.previousTripList).visibility = if ((response.body()?.data?.recentRentals?.size ?: 0) > 0) View.VISIBLE else View.GONE
                        val adapter = RentalHistoryAdapter()
                        adapter.setList(response.body()?.data?.recentRentals)
                        findViewById<RecyclerView>(R.id.previousTripList).adapter = adapter

                    } else {
                        showToast("Failed to get trip details, please try again")

                    }
                } else {
                    showToast("Failed to get trip details, please try again")
                }
            }

        })

    }


    /**
     * Api call to end rental and update backend
     */
    private fun endRental() {

        // Closes any dialog still open before the "Ending Rental" dialog is shown below.
        dismissProgressDialog()

        Log.v("Ending rental")
        val rental: API.Rental = App.retrofit!!.create(API.Rental::class.java)
        val request: EndRentalRequest = EndRentalRequest()
        request.rentalId = tripId
        // If no location is stored, the nullable latitude's toString gives the text "null", and
        // the same holds for longitude.
        request.lat = Preference.getInstance().location?.latitude.toString()
        request.lng = Preference.getInstance().location?.longitude.toString()
        request.preLockCode = lockCode
        // The string templates turn each field's Editable into plain text, which is blank when the
        // field is empty.
        request.adminNote = "${findViewById<TextInputEditText>(R.id.textAdminComments).text}"
        request.adminChargeAmount = "${findViewById<TextInputEditText>(R.id.textChargeAmount).text}"



        val call = rental.endRental(request)

        showProgressDialog("Ending Rental")

        call.enqueue(object : Callback<APIResult> {
            override fun onFailure(call: Call<APIResult>, t: Throwable) {
                dismissProgressDialog()
                showToast("Couldn't connect to server, please try again")
            }

            override fun onResponse(call: Call<APIResult>, response: Response<APIResult>) {
                dismissProgressDialog()
                if (response.body() != null) {
                    // Success is judged by the status field in the body, not by the HTTP code. Any
                    // other status shows the server's message, or an empty toast if there is none.
                    if (response.body()!!.status == 200) {

                        showToast("Rental ended successfully")
                        finish()
                    } else {
                        showToast(response.body()!!.data?.message ?: "")
                    }
                } else {
                    // Reached when Retrofit gives no parsed body, as it does for non-2xx
                    // responses.
                    showToast("Server error, please try again")
                }
            }
        })
    }
}
