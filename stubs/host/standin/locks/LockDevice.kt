// Stand-in for a Bluetooth LE lock (shared part): advertises to the app's scan callbacks and serves GATT through Robolectric's Bluetooth shadows.
package standin.locks

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.os.SystemClock
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothLeScanner
import org.robolectric.shadows.ShadowLocationManager
import java.util.UUID

abstract class LockDevice(val mac: String) {
    /** A silent lock is seen in scans but never completes a GATT connection nor answers anything. */
    var silent = false
    /** Hex of every write the lock received, and of those it refused. */
    val writes = mutableListOf<String>()
    val rejected = mutableListOf<String>()
    val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)!!
    private var gatt: BluetoothGatt? = null
    private var app: BluetoothGattCallback? = null
    private val notifying = HashSet<UUID>()
    private val main = Handler(Looper.getMainLooper())

    /** The advertised name. */
    abstract val name: String
    protected abstract val services: List<BluetoothGattService>
    protected abstract fun scanRecord(): ByteArray
    protected abstract fun onWrite(uuid: UUID, value: ByteArray)
    protected open fun onConnected() {}
    protected open fun onNotifyEnabled(uuid: UUID) {}

    init {
        Shadow.extract<ShadowBluetoothDevice>(device).setGattConnectionInterceptor { accept(it) }
    }

    /** Delivers one advertisement to every scan the app runs (startLeScan and BluetoothLeScanner); returns how many it reached. */
    fun advertise(rssi: Int = -60): Int {
        Shadow.extract<ShadowBluetoothDevice>(device).apply { setName(name); setUuids(services.map { ParcelUuid(it.uuid) }.toTypedArray()) }
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val record = scanRecord()
        val legacy = Shadow.extract<ShadowBluetoothAdapter>(adapter).leScanCallbacks.toList()
        val scans = adapter.bluetoothLeScanner?.let { Shadow.extract<ShadowBluetoothLeScanner>(it).scanCallbacks.toList() }.orEmpty()
        // Every registered scan callback gets this advertisement, whatever the scan was started
        // with: a startLeScan with service UUIDs hears it, and so does a BluetoothLeScanner scan
        // with ScanFilters. Android instead reports to such scans only the advertisements that
        // match.
        legacy.forEach { it.onLeScan(device, rssi, record) }
        val result = ScanResult(device, ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos())
        // Each result arrives as CALLBACK_TYPE_ALL_MATCHES, even when the scan's settings asked
        // for first-match or match-lost callbacks, which Android would report under those types.
        scans.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
        return legacy.size + scans.size
    }

    /** The app holds a GATT connection to this lock. */
    val connected get() = gatt != null

    /** The lock drops the link on its own (out of range). */
    fun drop() { gatt?.let { Shadow.extract<ShadowBluetoothGatt>(it).notifyDisconnection(mac) } }

    private fun accept(g: BluetoothGatt) {
        if (silent) return
        val shadow = Shadow.extract<ShadowBluetoothGatt>(g)
        app = shadow.gattCallback
        shadow.setGattCallback(Link(app!!))
        services.forEach { s ->
            shadow.addDiscoverableService(s)
            s.characteristics.filter { it.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0 }.forEach { shadow.allowCharacteristicNotification(it) }
        }
        main.post {
            gatt = g
            notifying.clear()
            onConnected()
            shadow.notifyConnection(mac)
        }
    }

    /** Sends a notification (and keeps it as the characteristic's read value), if the app enabled notifications there. */
    protected fun notify(c: BluetoothGattCharacteristic, value: ByteArray) {
        main.post {
            c.value = value
            if (!silent && c.uuid in notifying) gatt?.let { app?.onCharacteristicChanged(it, c, value) }
        }
    }

    protected fun reject(value: ByteArray) { rejected += hex(value) }

    /** Passes the shadow's GATT answers on to the app one looper turn later, as a radio would, and shows the lock the app's writes. */
    private inner class Link(val app: BluetoothGattCallback) : BluetoothGattCallback() {
        private fun later(r: () -> Unit) { main.post { if (!silent) r() } }
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, state: Int) {
            if (state == BluetoothProfile.STATE_DISCONNECTED) main.post { if (gatt == g) gatt = null }
            app.onConnectionStateChange(g, status, state)
        }
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = later { app.onServicesDiscovered(g, status) }
        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) = later { app.onCharacteristicRead(g, c, value, status) }
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            val value = c.value.clone()
            later { writes += hex(value); onWrite(c.uuid, value); app.onCharacteristicWrite(g, c, status) }
        }
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            val on = d.uuid == CCCD && (d.value?.getOrNull(0)?.toInt() ?: 0) and 3 != 0
            later {
                val uuid = d.characteristic.uuid
                if (!on) notifying.remove(uuid) else if (notifying.add(uuid)) onNotifyEnabled(uuid)
                app.onDescriptorWrite(g, d, status)
            }
        }
        override fun onDescriptorRead(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int, value: ByteArray) = later { app.onDescriptorRead(g, d, status, value) }
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = later { app.onMtuChanged(g, mtu, status) }
        override fun onReadRemoteRssi(g: BluetoothGatt, rssi: Int, status: Int) = later { app.onReadRemoteRssi(g, rssi, status) }
    }

    companion object {
        /** The phone's side a scan needs: Bluetooth on, location permission granted, location on. */
        fun phoneReady() {
            Shadow.extract<ShadowBluetoothAdapter>(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
            val app = RuntimeEnvironment.getApplication()
            Shadow.extract<ShadowApplication>(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            Shadow.extract<ShadowLocationManager>(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        }

        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        fun service(uuid: String, vararg chars: BluetoothGattCharacteristic) =
            BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { chars.forEach { addCharacteristic(it) } }

        fun characteristic(uuid: String, properties: Int, value: ByteArray = ByteArray(0)) =
            BluetoothGattCharacteristic(UUID.fromString(uuid), properties, BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE).apply {
                this.value = value
                if (properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0)
                    addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
            }

        /** One advertising-data structure: length, type, data. */
        fun ad(type: Int, vararg data: Int) = byteArrayOf((data.size + 1).toByte(), type.toByte()) + ByteArray(data.size) { data[it].toByte() }
        fun ad(type: Int, data: ByteArray) = byteArrayOf((data.size + 1).toByte(), type.toByte()) + data
        fun hex(b: ByteArray) = b.joinToString("") { "%02X".format(it) }
    }
}
