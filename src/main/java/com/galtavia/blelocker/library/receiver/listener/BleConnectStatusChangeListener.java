/*
 * Broadcast listener that turns untyped dispatcher arguments into a typed connection-status
 * callback.
 */
package com.galtavia.blelocker.library.receiver.listener;

/**
 * 设备连接状态改变时回调
 */
public abstract class BleConnectStatusChangeListener extends BluetoothReceiverListener {
    @Override
    public void onInvoke(Object... args) {
        // Expects the address and then an Integer status. A null status fails when it is unboxed
        // to int.
        this.onConnectStatusChanged((String) args[0], (Integer) args[1]);
    }

    /**
     * 设备连接状态改变时回调
     *
     * @param address 设备地址
     * @param status  连接状态
     */
    protected abstract void onConnectStatusChanged(String address, int status);

    @Override
    public String getName() {
        return BleConnectStatusChangeListener.class.getSimpleName();
    }
}
