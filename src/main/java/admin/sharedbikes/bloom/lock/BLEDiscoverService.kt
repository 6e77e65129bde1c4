/*
 * Scans for nearby Bluetooth LE bike locks and reports each one to a listener as a NearbyBike,
 * classified by its advertised name. A client binds through LocalBinder, sets context and
 * listener, and calls initService to fetch the adapter, which asks the user to enable Bluetooth if
 * it is off. It then calls discoverDevice to start a scan. Each scan ends after 30 seconds unless
 * stopDiscovery ends it sooner; either way stopScan halts it and fires onDiscoveryCompleted.
 * Results arrive in mLeScanCallback, which reports each address once per scan.
 */
package admin.sharedbikes.bloom.lock

import admin.sharedbikes.bloom.core.utils.StringUtils
import admin.sharedbikes.bloom.utils.logger.Log

import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.support.v7.app.AppCompatActivity
import java.util.HashMap
import java.util.regex.Pattern

class BLEDiscoverService : Service() {
    // region PRIVATE VARS
    private val binder = LocalBinder()

    /**
     * Addresses already passed to the listener in the current scan; discoverDevice clears it, so
     * each lock is reported at most once per scan. Only the keys are read.
     */
    private var reportedDevices: HashMap<String, String> = HashMap()

    /**
     * Built with no looper argument, so it posts to the looper of the thread that creates the
     * service; the 30-second stopScan timeout runs there.
     */
    private val handler = Handler()

    /**
     * Stays null until initService runs; while it is null, startScan and stopScan do nothing.
     */
    private var mBluetoothAdapter: BluetoothAdapter? = null
    // endregion

    // region PUBLIC VARS
    var context: AppCompatActivity? = null
    var listener: BLEDiscoverListener? = null

    var isScanning: Boolean = false

    /**
     * Keeps the enable-Bluetooth request from being launched twice; this class only ever sets it
     * to true.
     */
    var isShowingBTDialog: Boolean = false

    var showUnknowDevices: Boolean = false
    // endregion

    // region LIFECYCLE METHODS
    override fun onBind(intent: Intent?): IBinder {
        return binder
    }
    // endregion

    // region PUBLIC METHODS
    fun initService() {
        // Needs context to be set first, because the result is cast to a non-null
        // BluetoothManager.
        val bluetoothManager = context?.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        mBluetoothAdapter = bluetoothManager.adapter

        if (mBluetoothAdapter != null && !mBluetoothAdapter!!.isEnabled) {
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            if (!isShowingBTDialog) {
                isShowingBTDialog = true
                context?.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT)
            }
        }
    }

    /**
     * A null argument counts as false. If Bluetooth is off, this asks the user to enable it and
     * returns without scanning.
     */
    fun discoverDevice(showUnknowDevices: Boolean? = false) {
        this.showUnknowDevices = showUnknowDevices ?: false

        reportedDevices.clear()

        Log.v("BLEDiscoverService discoverDevice")

        if (mBluetoothAdapter != null && !mBluetoothAdapter!!.isEnabled) {
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            if (!isShowingBTDialog) {
                isShowingBTDialog = true
                context?.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT)
            }
            return
        }

        startScan.run()
    }

    fun stopDiscovery() {
        Log.v("BLEDiscoverService stopDiscovery")
        // Removing the pending timeout before running stopScan directly keeps onDiscoveryCompleted
        // from firing a second time when the 30 seconds run out.
        handler.removeCallbacks(stopScan)
        stopScan.run()
    }
    // endregion

    private val TOP_LOCK_DURATION_PATTERN = Pattern.compile(".{18}|(\\d{4})([R|O])(\\d{3})")

    // region CALLBACKS
    private val mLeScanCallback = BluetoothAdapter.LeScanCallback { bluetoothDevice, rssi, scanRecord ->

        Log.v("DeviceName : ${bluetoothDevice.name}")
        Log.v("BroadcastData : ${StringUtils.bytesToHex(scanRecord)}")

        // The duplicate check runs before any name test, so an address first seen without a name
        // is not reported again when its name appears later in the same scan.
        if (reportedDevices.containsKey(bluetoothDevice.address)) {
            return@LeScanCallback
        } else {
            reportedDevices.put(bluetoothDevice.address, bluetoothDevice.address)
        }

        if (bluetoothDevice.name != null) {
            Log.v("Bike Name : ${bluetoothDevice.name}${bluetoothDevice.name.length}")
            // Branches are tried in order and the first match wins: A2B, BLOOM1, BLOOM2 and
            // KKSLOCK must match exactly, while LINKA and AXA are prefixes.
            when {
                bluetoothDevice.name == "A2B" -> listener?.onDeviceFound(NearbyBike(LockType.REPUBLIC, bluetoothDevice.address, bluetoothDevice.name, rssi, ""))

                bluetoothDevice.name.startsWith("LINKA") -> listener?.onDeviceFound(NearbyBike(LockType.LINKA, bluetoothDevice.address, bluetoothDevice.name, rssi, ""))

                // Requires the FF prefix and exactly 18 characters. The pattern's first
                // alternative accepts any 18-character string, so a name made of FF followed by 16
                // letters matches.
                bluetoothDevice.name.startsWith("FF") && bluetoothDevice.name.length == 18 && TOP_LOCK_DURATION_PATTERN.matcher(bluetoothDevice.name).matches() -> {
                    listener?.onDeviceFound(NearbyBike(LockType.TOP, bluetoothDevice.address, bluetoothDevice.name, rssi, ""))
                }

                bluetoothDevice.name == "BLOOM1" -> {
                    bluetoothDevice.uuids?.let {
                        for (uuid in it) {
                            Log.v(uuid.uuid.toString())
                        }
                    }

                    // Only the OMNI, OMNI_CABLE, BL_10 and AXA branches pass the scan record as
                    // hex; the other branches pass an empty string.
                    listener?.onDeviceFound(NearbyBike(LockType.OMNI, bluetoothDevice.address, bluetoothDevice.name, rssi, StringUtils.bytesToHex(scanRecord)))
                }

                bluetoothDevice.name == "BLOOM2" -> {
                    bluetoothDevice.uuids?.let {
                        for (uuid in it) {
                            Log.v(uuid.uuid.toString())
                        }
                    }

                    listener?.onDeviceFound(NearbyBike(LockType.OMNI_CABLE, bluetoothDevice.address, bluetoothDevice.name, rssi, StringUtils.bytesToHex(scanRecord)))
                }

                bluetoothDevice.name == "KKSLOCK" -> {
                    bluetoothDevice.uuids?.let {
                        for (uuid in it) {
                            Log.v(uuid.uuid.toString())
                        }
                    }

                    listener?.onDeviceFound(NearbyBike(LockType.BL_10, bluetoothDevice.address, bluetoothDevice.name, rssi, StringUtils.bytesToHex(scanRecord)))
                }

                bluetoothDevice.name.startsWith("AXA") -> {
                    bluetoothDevice.uuids?.let {
                        for (uuid in it) {
                            Log.v(uuid.uuid.toString())
                        }
                    }

                    listener?.onDeviceFound(NearbyBike(LockType.AXA, bluetoothDevice.address, bluetoothDevice.name, rssi, StringUtils.bytesToHex(scanRecord)))
                }

                // Named devices that match no known lock, and unnamed devices below, are reported
                // as UNKNOWN only when discoverDevice asked for them.
                showUnknowDevices -> {
                    listener?.onDeviceFound(NearbyBike(LockType.UNKNOWN, bluetoothDevice.address, bluetoothDevice.name ?: "", rssi, ""))
                }
            }
        } else if (showUnknowDevices) {
            listener?.onDeviceFound(NearbyBike(LockType.UNKNOWN, bluetoothDevice.address, bluetoothDevice.name ?: "", rssi, ""))
        }
    }

    private val stopScan = Runnable {
        if (mBluetoothAdapter != null) {
            isScanning = false
            mBluetoothAdapter?.stopLeScan(mLeScanCallback)
            listener?.onDiscoveryCompleted()
        }
    }

    private val startScan = Runnable {
        if (mBluetoothAdapter != null) {
            Log.d("DEBUG", "RUNNING SCAN")
            mBluetoothAdapter?.startLeScan(mLeScanCallback)
            // Clearing any earlier timeout first means a repeated start runs for 30 seconds from
            // the latest call, not until the first deadline.
            handler.removeCallbacks(stopScan)
            isScanning = true
            handler.postDelayed(stopScan, 30000L)
        }
    }
    // endregion

    // region INNER CLASSES
    inner class LocalBinder : Binder() {
        /**
         * Lets a client bound in the same process call this service's methods directly.
         */
        fun getService(): BLEDiscoverService {
            return this@BLEDiscoverService
        }
    }
    // endregion

    // region INTERFACES
    interface BLEDiscoverListener {
        fun onDiscoveryCompleted()
        fun onDeviceFound(device: NearbyBike)
    }
    // endregion

    // region COMPANION
    companion object {
        /**
         * Request code for the enable-Bluetooth activity, which the caller's result handler can
         * match on.
         */
        val REQUEST_ENABLE_BT = 1
    }
    // endregion
}
