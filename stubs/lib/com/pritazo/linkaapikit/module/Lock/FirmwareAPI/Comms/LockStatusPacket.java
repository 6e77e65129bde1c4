// Stand-in for the Linka SDK's LockStatusPacket: one status frame of the lock (wire format in LockController).
package com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms;

public class LockStatusPacket {
    /** Wire code of each state is its ordinal. */
    public enum LockState { LOCK_LOCKED, LOCK_UNLOCKED, LOCK_LOCKING, LOCK_UNLOCKING }

    private final LockState state;

    public LockStatusPacket(byte[] frame) {
        int code = frame != null && frame.length > 0 ? frame[0] : -1;
        state = code >= 0 && code < LockState.values().length ? LockState.values()[code] : null;
    }

    /** Null for a state this SDK does not know. */
    public LockState GetLockState() {
        return state;
    }
}
