/*
 * Forwards to android.util.Log and turns a null message into the text "null". The one-argument v
 * logs under the Bloom tag; every other method uses the tag it is given.
 */
package admin.sharedbikes.bloom.utils.logger

object Log {
    private const val TAG = "Bloom"

    fun v(msg: String?) { android.util.Log.v(TAG, msg.toString()) }
    fun v(tag: String, msg: String?) { android.util.Log.v(tag, msg.toString()) }
    fun d(tag: String, msg: String?) { android.util.Log.d(tag, msg.toString()) }
    fun i(tag: String, msg: String?) { android.util.Log.i(tag, msg.toString()) }
    fun w(tag: String, msg: String?) { android.util.Log.w(tag, msg.toString()) }
    fun e(tag: String, msg: String?) { android.util.Log.e(tag, msg.toString()) }
}
