package admin.sharedbikes.bloom

import com.facebook.soloader.SoLoader

// The host's part: Fresco's SoLoader has no native library folder on the JVM.
class RoboApp : App() {
    override fun onCreate() { SoLoader.setInTestMode(); super.onCreate() }
}
