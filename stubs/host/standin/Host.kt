// The host's part that Robolectric leaves out: it creates no service on bindService, so each service the
// app binds is made here and its binder handed on.
package standin

import admin.sharedbikes.bloom.lock.BLEDiscoverService
import admin.sharedbikes.bloom.lock.top.MassUnlockService
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

fun serveBindings(app: Application) {
    for (service in listOf(Robolectric.setupService(BLEDiscoverService::class.java), Robolectric.setupService(MassUnlockService::class.java))) {
        val intent = Intent(app, service.javaClass)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app, service.javaClass), service.onBind(intent))
    }
}
