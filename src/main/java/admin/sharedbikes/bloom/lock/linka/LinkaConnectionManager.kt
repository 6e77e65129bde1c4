/*
 * Subclasses receive each connection event together with the controller, which may be null, and
 * onReadRSSI also receives the signal strength.
 */
package admin.sharedbikes.bloom.lock.linka

import com.pritazo.linkaapikit.module.widget.LockController

/**
 * Connection events of a Linka LockController.
 */
abstract class LinkaConnectionManager {
    abstract fun onConnect(lockController: LockController?)

    abstract fun onSettled(lockController: LockController?)

    abstract fun onReadRSSI(lockController: LockController?, rssi: Int)

    abstract fun onLostConnection(lockController: LockController?)
}
