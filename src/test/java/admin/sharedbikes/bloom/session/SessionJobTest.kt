/*
 * Robolectric tests for the session flow: how the splash screen routes, the login form, system
 * selection and the API error fallback. They rely on the JobTest base for signIn, server,
 * waitUntil, nextStarted and openWithLocation. Most tests build a real activity with Robolectric
 * and advance the main looper by set amounts so timed steps run. They then read the next started
 * intent, the latest dialog or Preference to check where the app went and what it stored.
 */
package admin.sharedbikes.bloom.session

import admin.sharedbikes.bloom.App
import admin.sharedbikes.bloom.JobTest
import admin.sharedbikes.bloom.R
import admin.sharedbikes.bloom.SplashActivity
import admin.sharedbikes.bloom.activity.HomeActivity
import admin.sharedbikes.bloom.activity.LoginActivity
import admin.sharedbikes.bloom.activity.MainActivity
import admin.sharedbikes.bloom.activity.SystemSelectionActivity
import admin.sharedbikes.bloom.api.API
import admin.sharedbikes.bloom.api.bikelist.BikeData
import admin.sharedbikes.bloom.core.Preference
import admin.sharedbikes.bloom.database.DataManager
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.support.design.widget.BottomNavigationView
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import retrofit2.Response
import java.time.Duration

class SessionJobTest : JobTest() {

    /**
     * The lambda keeps the latest intent from nextStarted and reports whether one came. The last
     * kept value is returned, and !! fails the test if none arrived.
     */
    private fun started(): Intent { var i: Intent? = null; waitUntil { i = nextStarted(); i != null }; return i!! }

    private fun splash(): Activity {
        val a = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Three seconds of main-looper time carry the splash past its 3 s gate, which the routing
        // test below shows is when it starts the next activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        return a
    }

    /**
     * The safe cast gives null both when no dialog exists and when the latest one is not an
     * AlertDialog.
     */
    private fun dialog(): AlertDialog? = ShadowDialog.getLatestDialog() as? AlertDialog

    /**
     * This is null until an AlertDialog with a message view exists, so waitUntil callers can keep
     * comparing until the text appears.
     */
    private fun message() = dialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /**
     * Each form field is a container whose inner EditText has the id R.id.input, and !! fails the
     * test if either lookup finds nothing.
     */
    private fun input(a: Activity, id: Int): EditText = a.findViewById<View>(id)!!.findViewById(R.id.input)!!

    private fun login(user: String, password: String): LoginActivity {
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        input(a, R.id.userName).setText(user)
        input(a, R.id.password).setText(password)
        a.findViewById<View>(R.id.loginButton)!!.performClick()
        // The activity is returned so callers can read the field errors after the click.
        return a
    }

    @Test
    fun splashRefillsLocksAndOpensMain() {
        signIn("staff@bloom.test", "staff-pass")
        // This lock exists only on the device, under a MAC that the server's list does not keep.
        DataManager.Lock.saveLock(BikeData(99, "999", "omni", "AA:BB:CC:DD:EE:FF"))
        splash()
        assertEquals(MainActivity::class.java.name, started().component!!.className)
        // The splash is expected to replace local locks with the server's list, in which the bike
        // with this MAC is named 104.
        assertNull(DataManager.Lock.getBike("AA:BB:CC:DD:EE:FF"))
        assertEquals("104", DataManager.Lock.getBike("D0:4C:A2:00:01:04")!!.name)
    }

    @Test
    fun splashRoutesAdminLoggedOutAndExpiredSession() {
        signIn("admin@bloom.test", "admin-pass", admin = true)
        splash()
        assertEquals(HomeActivity::class.java.name, started().component!!.className)

        signIn("staff@bloom.test", "staff-pass")
        // The server never issued this token, so its calls are refused and the app treats the
        // session as expired.
        Preference.instance.saveAccessToken("expired")
        splash()
        waitUntil { message() == "Your session has been expired, please login again" }
        // The token is cleared as soon as the dialog shows, before the user taps OK.
        assertTrue(Preference.instance.accessToken.isEmpty())
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(LoginActivity::class.java.name, started().component!!.className)

        // Frames wait for the clock, so the splash's Lottie animation does not move it past the 3 s gate.
        ShadowChoreographer.setPaused(true)
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        // 2900 ms is just short of the 3 s gate, so nothing has started yet. The next 100 ms
        // reaches 3000 ms, and the splash opens login because the token was cleared above.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900))
        assertNull(nextStarted())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(LoginActivity::class.java.name, started().component!!.className)
    }

    @Test
    fun splashGivesUpAfterFiveFailures() {
        signIn("staff@bloom.test", "staff-pass")
        // With the server down every request fails, so each attempt the splash makes reaches the
        // counter below.
        server.stop()
        var attempts = 0
        // App.retrofit is rebuilt on a copy of its OkHttpClient with an added application
        // interceptor. Such an interceptor runs once per call, so attempts counts the calls the
        // app made and not OkHttp's internal retries.
        App.retrofit = App.retrofit!!.newBuilder().client((App.retrofit!!.callFactory() as OkHttpClient).newBuilder().addInterceptor { attempts++; it.proceed(it.request()) }.build()).build()
        val a = splash()
        waitUntil(15000) { message() == a.getString(R.string.internet_error) }
        // The splash stops after exactly five failed calls and then shows the internet error.
        assertEquals(5, attempts)
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling runs the work that the OK click posted, after which the splash is finishing and
        // has routed nowhere.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(a.isFinishing)
        assertNull(nextStarted())
    }

    @Test
    fun loginStoresSessionAndOpensMain() {
        login("staff@bloom.test", "staff-pass")
        assertEquals(MainActivity::class.java.name, started().component!!.className)
        val p = Preference.instance
        // single() throws unless exactly one token was issued, so this also checks that one login
        // ran and that its token was the one stored.
        assertEquals(server.tokens.keys.single(), p.accessToken)
        assertEquals("Bloom City", p.getSystemName())
        assertEquals("Premium", p.systemPlan)
        assertEquals("staff@bloom.test", p.userId)
        assertTrue(!p.getIsServiceAdmin())
    }

    @Test
    fun loginChecksFieldsAndShowsServerError() {
        // staff@bloom has no domain suffix, so it fails the email check.
        var a = login("staff@bloom", "staff-pass")
        assertEquals("Enter Valid Email", input(a, R.id.userName).error)
        // A five-letter password is rejected before any request is made.
        a = login("staff@bloom.test", "short")
        assertEquals("Enter Valid Password", input(a, R.id.password).error)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // After a second of idling no token exists, which shows that neither rejected form reached
        // the server.
        assertTrue(server.tokens.isEmpty())

        login("staff@bloom.test", "wrong-pass")
        // The dialog carries the server's own error text from its 400 reply to the login.
        waitUntil { message() == "Invalid username or password" }
        // A failed login must not open any activity.
        assertNull(nextStarted())

        login("admin@bloom.test", "admin-pass")
        assertEquals(HomeActivity::class.java.name, started().component!!.className)
        assertTrue(Preference.instance.getIsServiceAdmin())
    }

    @Test
    fun pickSystemFiltersAndRestartsSplash() {
        login("multi@bloom.test", "multi-pass")
        val next = started()
        assertEquals(SystemSelectionActivity::class.java.name, next.component!!.className)
        val a = Robolectric.buildActivity(SystemSelectionActivity::class.java, next).setup().get()
        val list = a.findViewById<RecyclerView>(R.id.itemList)!!
        // This user belongs to two systems, so the list fills two rows.
        waitUntil { list.childCount == 2 }
        // Rows get their own layout params; the list keeps filling the screen
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, list.layoutParams.height)
        // Upper-case CAMP still matches Bloom Campus, so the filter ignores case.
        a.findViewById<SearchView>(R.id.searchView)!!.setQuery("CAMP", false)
        waitUntil { list.childCount == 1 }
        assertEquals("Bloom Campus", list.getChildAt(0).findViewById<TextView>(R.id.systemName)!!.text)
        list.getChildAt(0).performClick()
        // Picking a row stores the chosen system name before the splash restarts.
        assertEquals("Bloom Campus", Preference.instance.getSystemName())
        assertEquals(SplashActivity::class.java.name, started().component!!.className)
        splash()
        // A fresh splash run then routes to main with the chosen system.
        assertEquals(MainActivity::class.java.name, started().component!!.className)
        val main = openWithLocation(MainActivity::class.java)
        val bar = main.findViewById<BottomNavigationView>(R.id.navigation_freemium)!!
        assertEquals(View.VISIBLE, bar.visibility)
        bar.selectedItemId = R.id.navigation_profile
        waitUntil { main.findViewById<TextView>(R.id.txt_email) != null }
        // The profile tab shows the email of the user who signed in.
        assertEquals("multi@bloom.test", main.findViewById<TextView>(R.id.txt_email)!!.text.toString())
    }

    @Test
    fun apiErrorFallsBackWithoutAMessage() {
        val fallback = "Something went wrong, Please try again"
        // An HTML body, a JSON body without a message and a success with no body each produce the
        // fallback text.
        assertEquals(fallback, API.getAPIError(Response.error<Any>(500, ResponseBody.create(null, "<html>oops</html>"))))
        assertEquals(fallback, API.getAPIError(Response.error<Any>(400, ResponseBody.create(null, "{\"status\":400}"))))
        assertEquals(fallback, API.getAPIError(Response.success(null)))
    }
}
