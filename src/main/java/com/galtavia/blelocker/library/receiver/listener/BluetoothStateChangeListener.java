/*
 * Broadcast listener for the adapter on/off state. It stops any running device search when
 * Bluetooth is going off, then hands the previous and current states to a subclass.
 */
package com.galtavia.blelocker.library.receiver.listener;

import android.bluetooth.BluetoothAdapter;

import com.galtavia.blelocker.library.BluetoothClientImpl;

/**
 * 蓝牙开关发生改变时回调，可用于回调BLUETOOTH_OFF/TURNING_OFF等状态
 */
public abstract class BluetoothStateChangeListener extends BluetoothReceiverListener {
    @Override
    public void onInvoke(Object... args) {
        int previousState = (Integer) args[0];
        int state = (Integer) args[1];
        // Only STATE_OFF and STATE_TURNING_OFF stop the search, so turning on or being on leaves a
        // search running.
        if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF) {
            //当蓝牙将要关闭时，立即停止搜索蓝牙
            BluetoothClientImpl.getInstance(null).stopSearch();
        }
        // Runs after any stop, so the subclass already sees the search halted when Bluetooth is
        // going off. This callback runs for every state.
        onBluetoothStateChanged(previousState, state);
    }

    /**
     * 蓝牙开关发生改变时回调，可用于回调BLUETOOTH_OFF/TURNING_OFF等状态
     *
     * @param previousState 蓝牙开关上一状态
     * @param state         蓝牙开关当前状态
     */
    protected abstract void onBluetoothStateChanged(int previousState, int state);

    @Override
    public String getName() {
        return BluetoothStateChangeListener.class.getSimpleName();
    }
}
