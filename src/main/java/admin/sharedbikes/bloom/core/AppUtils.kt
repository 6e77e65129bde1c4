/*
 * Static helpers that read a per-install identifier from Google's InstanceID and launch activities
 * from a given Activity, either plainly, with extras, or after ending the caller's task.
 * Everything sits in a companion object, so callers need no instance, and the identifier getter
 * uses App.instance as its context.
 */
package admin.sharedbikes.bloom.core

import admin.sharedbikes.bloom.App
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import com.google.android.gms.iid.InstanceID

class AppUtils {
    companion object {

        /**
         * Recomputed on every read rather than cached; each read asks InstanceID again for its
         * identity.
         */
        val deviceId: String
            get() {
                val instanceID = InstanceID.getInstance(App.instance)
                return instanceID.id
            }

        fun StartActivity(activity: Activity, toActivity: Class<*>) {
            activity.startActivity(Intent(activity, toActivity))
        }

        fun StartActivity(activity: Activity, toActivity: Class<*>, bundle: Bundle) {
            val intent = Intent(activity, toActivity)
            intent.putExtras(bundle)
            activity.startActivity(intent)
        }

        /**
         * finishAffinity runs after startActivity, so this activity and the ones below it in the
         * task that share its affinity are finished and Back cannot return to them.
         */
        fun ClearStartActivity(activity: Activity, toActivity: Class<*>) {
            val intent = Intent(activity, toActivity)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            activity.startActivity(intent)
            ActivityCompat.finishAffinity(activity)
        }
    }
}
