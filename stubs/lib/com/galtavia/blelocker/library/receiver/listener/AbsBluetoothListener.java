// Stand-in for the TOP lock library's AbsBluetoothListener.
package com.galtavia.blelocker.library.receiver.listener;

public abstract class AbsBluetoothListener {
    public abstract void onInvoke(Object... args);
    public abstract void onSyncInvoke(Object... args);
}
