package admin.sharedbikes.bloom.lock.linka

import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockStatusPacket
import com.pritazo.linkaapikit.module.widget.LockController

/**
 * Status packets a Linka LockController receives from its lock.
 */
abstract class LinkaCommunicationManager {
    abstract fun onFetchLockStatusPacket(lockController: LockController?, lockStatusPacket: LockStatusPacket?)
}
