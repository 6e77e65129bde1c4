// The start command's host: launches the app's launcher activity under Robolectric with the stand-in
// server, follows each screen it starts and prints what the screens show. Run it with the README's start command.
package standin

import admin.sharedbikes.bloom.App
import admin.sharedbikes.bloom.R
import admin.sharedbikes.bloom.SplashActivity
import admin.sharedbikes.bloom.core.Preference
import android.app.Activity
import android.location.LocationManager
import android.os.Looper
import android.support.design.widget.TextInputEditText
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.locks.LockDevice
import java.net.URI
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val server = StandInServer(URI(App.instance!!.getString(R.string.api_base_url)).port)
        server.start()
        Preference.instance.logout()
        serveBindings(App.instance!!)
        LockDevice.phoneReady()
        shadowOf(App.instance!!.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        var screen: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val user = System.getProperty("user")
        for (step in 0..3) {
            settle()
            show(screen)
            if (user != null && screen.findViewById<View>(R.id.loginButton) != null) {
                screen.findViewById<View>(R.id.userName)!!.findViewById<TextInputEditText>(R.id.input)!!.setText(user)
                screen.findViewById<View>(R.id.password)!!.findViewById<TextInputEditText>(R.id.input)!!.setText(System.getProperty("password", ""))
                screen.findViewById<View>(R.id.loginButton)!!.performClick()
                settle()
            }
            val next = shadowOf(App.instance!!).nextStartedActivity ?: break
            if (next.component == null) { println("-> " + next.action); break }
            @Suppress("UNCHECKED_CAST")
            screen = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        }
        server.stop()
    }

    private fun settle() {
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); Thread.sleep(50) }
    }

    private fun show(activity: Activity) {
        println("== " + activity.javaClass.simpleName)
        print(activity.window.decorView, "  ")
    }

    private fun print(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && (view.text.isNotEmpty() || !view.hint.isNullOrEmpty())) println(indent + view.javaClass.simpleName + ": " + (if (view.text.isEmpty()) "[" + view.hint + "]" else view.text))
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), indent)
    }
}
