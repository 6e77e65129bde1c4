/*
 * Broadcast listener for characteristic value changes, which unpacks untyped dispatcher arguments
 * into a typed callback.
 */
package com.galtavia.blelocker.library.receiver.listener;

import java.util.UUID;

/**
 * 某个Character状态发生改变时回调
 */
public abstract class BleCharacterChangeListener extends BluetoothReceiverListener {

    @Override
    public void onInvoke(Object... args) {
        // Arguments must arrive as address, service UUID, characteristic UUID, then value. A
        // different order throws ClassCastException, and fewer than four elements throws
        // ArrayIndexOutOfBoundsException.
        this.onCharacterChanged((String) args[0], (UUID) args[1], (UUID) args[2], (byte[]) args[3]);
    }

    /**
     * 某个Character状态发生改变时回调
     *
     * @param address   连接地址
     * @param service   Service的UUID
     * @param character Character的UUID
     * @param value     Character的新值
     */
    protected abstract void onCharacterChanged(String address, UUID service, UUID character, byte[] value);

    @Override
    public String getName() {
        return BleCharacterChangeListener.class.getSimpleName();
    }
}
