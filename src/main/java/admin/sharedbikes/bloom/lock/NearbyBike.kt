/*
 * One scan result; equals and hashCode use only macAddress, so same-address results with different
 * rssi count as equal.
 */
package admin.sharedbikes.bloom.lock

class NearbyBike(var lockType: LockType, var macAddress: String, var name: String, var rssi: Int, var broadcastData: String) {
    override fun equals(other: Any?): Boolean {
        return macAddress == (other as? NearbyBike)?.macAddress
    }

    override fun hashCode(): Int = macAddress.hashCode()
}
