/*
 * Lists the open bike rentals fetched from the server and lets the user end one by finding its
 * bike lock over Bluetooth LE. Confirming a tap on a rental stores it in rentalToEnd, creates the
 * BLE client and starts a search. The search scans at once when Bluetooth is on; otherwise it
 * waits for the adapter to report it is ready. Each scan result is matched by MAC address against
 * the stored rental's bike. A match cancels the scan and its timer and opens the detail screen
 * with a lock code taken from the advertisement. scanSubscription and searchTimeout are shared by
 * findLock, the timer and deinit, which onStop also calls.
 */
package admin.sharedbikes.bloom.fragment

import admin.sharedbikes.bloom.App
import admin.sharedbikes.bloom.R
import admin.sharedbikes.bloom.activity.OpenRentalDetailActivity
import admin.sharedbikes.bloom.adapters.OpenRentalsAdapter
import admin.sharedbikes.bloom.api.API
import admin.sharedbikes.bloom.api.APIResult
import admin.sharedbikes.bloom.api.rental.EndRentalRequest
import admin.sharedbikes.bloom.api.rental.OpenRentalsResult
import admin.sharedbikes.bloom.api.rental.Rental
import admin.sharedbikes.bloom.core.Preference
import admin.sharedbikes.bloom.core.base.BaseFragment
import admin.sharedbikes.bloom.core.enum_.BloomAnimations
import admin.sharedbikes.bloom.core.utils.dialog.AlertDialog
import admin.sharedbikes.bloom.utils.logger.Log

import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.polidea.rxandroidble.RxBleClient
import com.polidea.rxandroidble.RxBleDevice
import com.polidea.rxandroidble.scan.ScanResult
import com.polidea.rxandroidble.scan.ScanSettings

import java.util.Arrays
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.fragment_active_rentals.*
import kotlinx.android.synthetic.main.fragment_active_rentals.view.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import rx.Observable
import rx.Subscription

class ActiveRentalsFragment : BaseFragment() {

    lateinit var adapter: OpenRentalsAdapter
    protected var bleDevice: RxBleDevice? = null
    /**
     * Set to true on a matching scan result and reset to false whenever the rentals list finishes
     * loading or fails to load.
     */
    private var isBikeFound = false
    /**
     * Set when the user confirms ending a rental. onSearchResult compares its bike's MAC address
     * with each scan result, and endRental clears it once its request is built.
     */
    internal var rentalToEnd: Rental? = null
    private lateinit var rxBleClient: RxBleClient
    /**
     * A subscription that is not null and not unsubscribed means a search is running, and findLock
     * will not start a second one.
     */
    internal var scanSubscription: Subscription? = null
    private var searchTimeout: Subscription? = null
    /**
     * Seconds a search may run without finding the bike.
     */
    private val SEARCH_TIMEOUT = 30L

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_active_rentals, container, false)
        // The adapter has to be set here, before onViewCreated calls getOpenRentals, which uses it
        // at once.
        if (view.deviceList is RecyclerView) {
            adapter = OpenRentalsAdapter()
            view.deviceList.adapter = adapter
            adapter.onClickDeviceItemListener = (object : OpenRentalsAdapter.OnClickRentalItemListener {
                override fun onClickDeviceItem(item: Rental, position: Int) {
                    AlertDialog.newInstance(context!!).let {
                        it.withTitle("End Rental")
                                .withMessage("Do you want to end this rental ?")
                                .withNegativeButton("No", null)
                                .withPositiveButton("End", DialogInterface.OnClickListener { dialogInterface, i ->
                                    rentalToEnd = item
                                    // initBLE must run before findLock because both scan paths use
                                    // the lateinit rxBleClient. rentalToEnd is set first so that
                                    // even the first scan result can be matched.
                                    initBLE()
                                    findLock()
                                    showProgressDialog("Searching device\nPlease make sure the bike is nearby")
                                }).show()
                    }
                }
            })
        }
        // The button lets the user reload the list by hand.
        view.fab.setOnClickListener {
            getOpenRentals()
        }
        return view
    }

    /**
     * Reloads each time the screen comes back, for example after the detail activity closes.
     */
    override fun onResume() {
        super.onResume()
        getOpenRentals()
    }

    companion object {
        fun newInstance(): ActiveRentalsFragment = ActiveRentalsFragment()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getOpenRentals()
    }

    fun getOpenRentals() {
        // Clears the old rows so they are not shown while the request is pending.
        adapter.setList(null)
        showProgressDialog("Getting open rentals ...")
        val api = App.retrofit!!.create(API.Rental::class.java)
        api.getOpenRentals().enqueue(object : Callback<OpenRentalsResult> {
            override fun onResponse(call: Call<OpenRentalsResult>, response: Response<OpenRentalsResult>) {
                // The answer may arrive after the user left the screen and its view is gone.
                if (view == null) return
                dismissProgressDialog()
                isBikeFound = false
                if (response.body() != null) {
                    // An empty list shows a message instead of rows. Retrofit gives a null body
                    // for non-2xx responses, which leads to the server error text.
                    if (response.body()!!.data!!.isEmpty()) {
                        errorText.visibility = View.VISIBLE
                        errorText.text = "No open rentals"
                    } else {
                        errorText.visibility = View.GONE
                        adapter.setList(response.body()!!.data)
                    }
                } else {
                    errorText.visibility = View.VISIBLE
                    errorText.text = "Server error, please try again"
                }
            }

            override fun onFailure(call: Call<OpenRentalsResult>, t: Throwable) {
                if (view == null) return
                dismissProgressDialog()
                isBikeFound = false
                errorText.visibility = View.VISIBLE
                errorText.text = "Failed to connect to server, Please try again"
            }

        })
    }

    // Lock code is carried in bytes 11..26 of the advertisement record
    private fun getPreLockCode(scanRecord: ByteArray) = Base64.encodeToString(Arrays.copyOfRange(scanRecord, 11, 27), Base64.DEFAULT)

    /**
     * Scans in low-latency mode and reports every advertisement, not just the first per device.
     * The bike is therefore seen as soon as it advertises.
     */
    private fun getScanningObservable(): Observable<ScanResult> {
        // The timer starts when this observable is built, not when it is subscribed. After 30
        // seconds it cancels the scan and shows "Device not found", but only while the scan is
        // still running. A match or onStop cancels it in deinit, so it cannot end a later search.
        searchTimeout = Observable.timer(SEARCH_TIMEOUT, TimeUnit.SECONDS)
                .subscribe {
                    if (scanSubscription != null && !scanSubscription!!.isUnsubscribed) {
                        scanSubscription?.unsubscribe()
                        // The timer fires on a background scheduler, so the dialog is moved to the
                        // UI thread.
                        requireActivity().runOnUiThread {
                            showInfoDialog("Device not found", BloomAnimations.TRY_AGAIN)
                        }
                    }
                }
        return rxBleClient.scanBleDevices(ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .build())
    }

    internal fun initBLE() {
        // Needs a Context, which comes from the application instance. Each confirmed tap builds a
        // new client that replaces the previous one.
        rxBleClient = RxBleClient.create(App.instance!!)
    }

    protected fun findLock() {
        // A search already in progress is left running, so repeated confirmations do not start
        // parallel scans.
        if (scanSubscription != null && !scanSubscription?.isUnsubscribed!!) {
            return
        }
        // When Bluetooth is off, enableBTIfNotEnabled asks the user to turn it on, and the state
        // listener waits instead of scanning. Errors from either path go to onSearchError.
        scanSubscription = (if (enableBTIfNotEnabled()) getScanningObservable() else getBluetoothStateListenerObservable())
                .subscribe({ result -> onSearchResult(result) }
                ) { throwable -> onSearchError(throwable) }
    }

    private fun getBluetoothStateListenerObservable(): Observable<ScanResult> {
        // States other than READY emit nothing. No timer runs until READY, so the 30 seconds count
        // from the moment Bluetooth becomes ready. switchMap drops the running scan if the state
        // changes again.
        return rxBleClient.observeStateChanges()
                .switchMap { state ->
                    when (state) {
                        RxBleClient.State.READY -> return@switchMap getScanningObservable()
                        else -> {
                            return@switchMap Observable.empty<ScanResult>()
                        }
                    }
                }
    }

    private fun onSearchResult(scanResult: ScanResult) {
        val device = scanResult.bleDevice
        Log.v("found : " + device.macAddress)
        // Other devices are only logged. With CALLBACK_TYPE_ALL_MATCHES the bike may be reported
        // many times, so deinit runs before anything else to stop further results.
        if (rentalToEnd?.bike?.macAddress == device.macAddress) {
            isBikeFound = true
            deinit()
            val intent = Intent(activity, OpenRentalDetailActivity::class.java)
            // The 16 copied bytes become 24 Base64 characters, and Base64.DEFAULT adds a trailing
            // line break. If the record is shorter than 27 bytes, copyOfRange pads the copy with
            // zeros.
            intent.putExtra("lock_code", getPreLockCode(scanResult.scanRecord.bytes));
            intent.putExtra("trip_id", rentalToEnd?.rentalId);
            intent.putExtra("email", rentalToEnd?.user?.email);
            intent.putExtra("name", rentalToEnd?.user?.name);
            startActivity(intent)
        }
    }

    private fun onSearchError(throwable: Throwable) {
        // Posted, so it replaces the searching dialog even when the scan fails as it starts.
        handler.post { showInfoDialog("Search failed, please try again", BloomAnimations.TRY_AGAIN) }
    }

    /**
     * Builds the request from the stored rental, the last saved location and the lock code, then
     * clears rentalToEnd before sending it.
     */
    private fun endRental(lockCode: String) {
        dismissProgressDialog()
        Log.v("Ending rental")
        val api = App.retrofit!!.create(API.Rental::class.java)
        val endRentalRequest = EndRentalRequest()
        endRentalRequest.rentalId = rentalToEnd?.rentalId
        // If no location is stored, ?. yields null and toString sends the text "null" for both
        // coordinates.
        endRentalRequest.lat = Preference.instance.location?.latitude.toString()
        endRentalRequest.lng = Preference.instance.location?.longitude.toString()
        endRentalRequest.preLockCode = lockCode
        val call = api.endRental(endRentalRequest)
        showProgressDialog("Ending Rental")
        rentalToEnd = null
        call.enqueue(object : Callback<APIResult> {
            override fun onResponse(call: Call<APIResult>, response: Response<APIResult>) {
                dismissProgressDialog()
                if (response.body() != null) {
                    // Only a body status of exactly 200 counts as success and reloads the list. A
                    // missing or different status shows the message the server sent.
                    if (response.body()?.status == null || response.body()?.status != 200) {
                        showToast(response.body()?.data!!.message.orEmpty())
                    } else {
                        showToast("Rental ended successfully")
                        getOpenRentals()
                    }
                } else {
                    showToast("Server error, please try again")
                }
            }

            override fun onFailure(call: Call<APIResult>, t: Throwable) {
                dismissProgressDialog()
                showToast("Couldn't connect to server, please try again")
            }
        })
    }

    protected fun deinit() {
        // Works even when no search has started: a null or finished subscription is skipped, and
        // ?. skips a null timer.
        if (scanSubscription != null && !scanSubscription?.isUnsubscribed!!) {
            scanSubscription?.unsubscribe()
        }
        searchTimeout?.unsubscribe()
    }

    /**
     * Returns true only if Bluetooth is already on. Otherwise it opens the system enable request
     * from the application context, which needs FLAG_ACTIVITY_NEW_TASK, and returns false without
     * waiting for the user's choice.
     */
    fun enableBTIfNotEnabled(): Boolean {
        val bluetoothAdapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        if (!bluetoothAdapter.isEnabled) {
            val intentOpenBluetoothSettings = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            intentOpenBluetoothSettings.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            App.instance!!.startActivity(intentOpenBluetoothSettings)
            return false
        }
        return true
    }

    /**
     * Stop scanning while the screen is not visible. The pending timeout is cancelled with it.
     */
    override fun onStop() {
        super.onStop()
        deinit()
    }
}
