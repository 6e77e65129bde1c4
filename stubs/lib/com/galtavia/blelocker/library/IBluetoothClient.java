// Stand-in for the TOP lock library's IBluetoothClient: the members the app calls.
package com.galtavia.blelocker.library;

import com.galtavia.blelocker.library.connect.listener.BleConnectStatusListener;
import com.galtavia.blelocker.library.connect.options.BleConnectOptions;
import com.galtavia.blelocker.library.protocol.ICloseListener;
import com.galtavia.blelocker.library.protocol.IConnectResponse;
import com.galtavia.blelocker.library.protocol.IEmptyResponse;
import com.galtavia.blelocker.library.protocol.IQueryOpenStateResponse;

public interface IBluetoothClient {
    void connect(String mac, BleConnectOptions options, IConnectResponse response);
    void disconnect(String mac);
    void registerConnectStatusListener(String mac, BleConnectStatusListener listener);
    void unregisterConnectStatusListener(String mac, BleConnectStatusListener listener);
    void notifyClose(String mac, ICloseListener listener);
    void unnotifyClose(String mac, ICloseListener listener);
    void openLock(String mac, String key, boolean beep, IEmptyResponse response);
    void queryOpenState(String mac, String key, IQueryOpenStateResponse response);
    void stopSearch();
}
