/*
 * Wraps a list of LockDetails in result, empty by default rather than null.
 */
package admin.sharedbikes.bloom.lock.axa.network.details

data class LockDetailsResponse(
    var result: List<LockDetails> = arrayListOf()
)
