/*
 * Base for listeners called only through onSyncInvoke. Because onInvoke is final, subclasses
 * cannot re-enable it.
 */
package com.galtavia.blelocker.library.receiver.listener;

/**
 * 蓝牙客户端监听器
 * <br>
 * 此类型的监听器不支持onInvoke，调用时抛出异常
 */
public abstract class BluetoothClientListener extends AbsBluetoothListener {

    @Override
    public final void onInvoke(Object... args) {
        throw new UnsupportedOperationException();
    }

}
