/*
 * Holds nullable ekey and passkey strings, each null unless set.
 */
package admin.sharedbikes.bloom.lock.axa.network.ekey

data class EkeyData(
    var ekey: String? = null,
    var passkey: String? = null
)
