/*
 * Lock kinds a NearbyBike carries; the scanner's name matching never yields MECHANICAL.
 */
package admin.sharedbikes.bloom.lock

enum class LockType {
    REPUBLIC,
    LINKA,
    TOP,
    MECHANICAL,
    OMNI,
    OMNI_CABLE,
    BL_10,
    UNKNOWN,
    AXA
}
