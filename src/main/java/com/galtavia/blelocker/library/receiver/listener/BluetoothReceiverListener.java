/*
 * Base for broadcast listeners, which enter through onInvoke. The final onSyncInvoke always
 * throws, so subclasses cannot use the synchronous path.
 */
package com.galtavia.blelocker.library.receiver.listener;

/**
 * 接收系统广播产生的回调
 */
public abstract class BluetoothReceiverListener extends AbsBluetoothListener {

    @Override
    public final void onSyncInvoke(Object... args) {
        throw new UnsupportedOperationException();
    }

    /**
     * 获取回调方法名称，规定为类简称
     *
     * @return 返回类简称
     */
    public abstract String getName();

}
