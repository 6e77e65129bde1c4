package admin.sharedbikes.bloom

import admin.sharedbikes.bloom.api.API
import admin.sharedbikes.bloom.api.user.LoginRequest
import admin.sharedbikes.bloom.core.Preference
import admin.sharedbikes.bloom.database.DataManager
import admin.sharedbikes.bloom.lock.top.ClientManager
import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandInServer
import java.net.URI

/** Runs a job as a user would: the stand-in server on the port the app's setting names, fresh for each test. */
@RunWith(RobolectricTestRunner::class)
abstract class JobTest {
    val app: App get() = App.instance!!
    lateinit var server: StandInServer

    @Before
    fun startServer() {
        // Each test starts the app afresh: the TOP library's client would keep an earlier test's GATT links,
        // the app's database (one open helper for the whole run) its locks
        ClientManager::class.java.getDeclaredField("mClient").apply { isAccessible = true }.set(null, null)
        DataManager.Lock.clearTable()
        Preference.instance.logout()
        Preference.instance.saveIsServiceAdmin(false)
        server = StandInServer(URI(app.getString(R.string.api_base_url)).port)
        server.start()
    }

    @After
    fun stopServer() = server.stop()

    /** Idles the main looper until [done] holds, while network and Bluetooth answers arrive. */
    fun waitUntil(timeoutMs: Long = 5000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out")
            Thread.sleep(10)
        }
    }

    /** Logs in on the server and keeps the session as LoginActivity does for a one-system user. */
    fun signIn(user: String, password: String, admin: Boolean = false) {
        val request = LoginRequest()
        request.userName = user
        request.password = password
        val data = App.retrofit!!.create(API.User::class.java).login(request).execute().body()!!.data
        Preference.instance.saveAccessToken(data.accesToken)
        Preference.instance.saveSystemName(data.systems[0].name)
        Preference.instance.saveSystemPlan(data.systems[0].systemPlan)
        Preference.instance.saveUserId(user)
        Preference.instance.saveIsServiceAdmin(admin)
    }

    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    /** The host's part for bound services (standin.serveBindings). */
    fun serveBindings() = standin.serveBindings(app)

    /** The host's part: location permission granted, GPS and network on, bound services served. */
    fun <T : Activity> openWithLocation(type: Class<T>): T {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        serveBindings()
        return Robolectric.buildActivity(type).setup().get()
    }
}
