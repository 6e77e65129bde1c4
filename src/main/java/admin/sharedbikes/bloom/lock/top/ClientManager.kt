/*
 * Lazily builds one shared Bluetooth client from the app instance on first access, checking again
 * inside a lock on the class so concurrent first callers do not each create one.
 */
package admin.sharedbikes.bloom.lock.top

import admin.sharedbikes.bloom.App
import com.galtavia.blelocker.library.BluetoothClient
import com.galtavia.blelocker.library.IBluetoothClient

class ClientManager {
    companion object {
        private var mClient: IBluetoothClient? = null

        val client: IBluetoothClient? get() {
            if (mClient == null) {
                synchronized(ClientManager::class.java) {
                    if (mClient == null) {
                        mClient = BluetoothClient(App.instance)
                    }
                }
            }
            return mClient
        }
    }
}
