package admin.sharedbikes.bloom.lock.linka

import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockStatusPacket

/**
 * The names of the Linka SDK's lock states, as LockStatusPacket.GetLockState() prints them.
 */
object LockState {
    val LOCK_LOCKED = LockStatusPacket.LockState.LOCK_LOCKED.name
    val LOCK_UNLOCKED = LockStatusPacket.LockState.LOCK_UNLOCKED.name
    val LOCK_LOCKING = LockStatusPacket.LockState.LOCK_LOCKING.name
    val LOCK_UNLOCKING = LockStatusPacket.LockState.LOCK_UNLOCKING.name
}
