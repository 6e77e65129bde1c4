/*
 * String codes for each lock type except UNKNOWN; OMNI_CABLE maps to bloom2omni.
 */
package admin.sharedbikes.bloom.lock

object LockTypeConstants {
    val REPUBLIC = "republic"
    val LINKA = "linka"
    val TOP = "top"
    val MECHANICAL = "mech"
    val OMNI = "omni"
    val OMNI_CABLE = "bloom2omni"
    val BL10 = "bl10"
    val AXA = "axa"
}
