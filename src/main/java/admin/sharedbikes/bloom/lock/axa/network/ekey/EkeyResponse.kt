/*
 * Wraps one optional EkeyData in result, null until assigned.
 */
package admin.sharedbikes.bloom.lock.axa.network.ekey

data class EkeyResponse(
    var result: EkeyData? = null
)
