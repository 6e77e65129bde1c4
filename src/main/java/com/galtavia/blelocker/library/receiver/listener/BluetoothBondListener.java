/*
 * Client-side listener for bond-state changes, invoked through onSyncInvoke rather than onInvoke.
 */
package com.galtavia.blelocker.library.receiver.listener;

/**
 * 指定设备绑定状态发生改变时回调
 */
public abstract class BluetoothBondListener extends BluetoothClientListener {
    @Override
    public void onSyncInvoke(Object... args) {
        // args[1] must be an Integer, which the (int) cast unboxes.
        onBondStateChanged((String) args[0], (int) args[1]);
    }

    /**
     * 指定设备绑定状态发生改变时回调
     *
     * @param address 设备MAC地址
     * @param status  蓝牙当前状态码
     */
    public abstract void onBondStateChanged(String address, int status);
}
