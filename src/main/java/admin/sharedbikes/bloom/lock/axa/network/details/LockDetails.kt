/*
 * Holds a nullable id and key; both default to null when omitted.
 */
package admin.sharedbikes.bloom.lock.axa.network.details

data class LockDetails(
    var id: String? = null,
    var key: String? = null
)
