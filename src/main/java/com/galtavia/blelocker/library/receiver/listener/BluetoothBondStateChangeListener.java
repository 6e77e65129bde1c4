/*
 * Broadcast listener that unpacks a device address and a bond status from dispatcher arguments
 * into a typed callback.
 */
package com.galtavia.blelocker.library.receiver.listener;

/**
 * 蓝牙绑定状态发生改变时回调
 */
public abstract class BluetoothBondStateChangeListener extends BluetoothReceiverListener {
    @Override
    public void onInvoke(Object... args) {
       // The address comes first, then an Integer status that the (int) cast unboxes, so a null
       // status throws.
       this.onBondStateChanged((String) args[0], (int) args[1]);
    }

    /**
     * 蓝牙绑定状态发生改变时回调
     *
     * @param address 设备MAC地址
     * @param status 蓝牙当前状态码
     */
    protected abstract void onBondStateChanged(String address, int status);

    @Override
    public String getName() {
        return BluetoothBondStateChangeListener.class.getSimpleName();
    }
}
