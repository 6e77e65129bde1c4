// Stand-in for the Linka SDK's Linka model: what LockController last learnt about one lock.
package com.pritazo.linkaapikit.module.model;

import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockStatusPacket.LockState;

public class Linka {
    private boolean connected;
    private LockState state;

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setState(LockState state) {
        this.state = state;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isLocked() {
        return state == LockState.LOCK_LOCKED;
    }

    public boolean isUnlocked() {
        return state == LockState.LOCK_UNLOCKED;
    }

    public boolean isLocking() {
        return state == LockState.LOCK_LOCKING;
    }

    public boolean isUnlocking() {
        return state == LockState.LOCK_UNLOCKING;
    }
}
