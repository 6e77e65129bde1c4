/*
 * Holds request parameters with defaults: one hour, 32 otp passkeys, segmented.
 */
package admin.sharedbikes.bloom.lock.axa.network.ekey

import java.util.Calendar

data class EkeyRequest(
    var hours: Int = 1,
    var nr_of_passkeys: Int = 32,
    var passkey_type: String = "otp",
    var segmented: Boolean = true,
    var tag: String = Calendar.getInstance().timeInMillis.toString()
)
