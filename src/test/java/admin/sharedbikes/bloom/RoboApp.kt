package admin.sharedbikes.bloom

import android.os.Handler
import android.os.Looper
import com.facebook.soloader.SoLoader

// The host's part: Fresco's SoLoader has no native library folder on the JVM, and Retrofit, which
// hands answers to the main thread only on Dalvik, is given the main looper as it has on a device.
class RoboApp : App() {
    override fun onCreate() {
        SoLoader.setInTestMode()
        super.onCreate()
        App.retrofit = App.retrofit!!.newBuilder().callbackExecutor { Handler(Looper.getMainLooper()).post(it) }.build()
    }
}
