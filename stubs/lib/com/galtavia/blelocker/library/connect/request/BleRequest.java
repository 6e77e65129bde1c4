// Stand-in for the TOP lock library's BleRequest: one request on a connected lock, run on the main thread by BluetoothClient.
package com.galtavia.blelocker.library.connect.request;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;

import com.galtavia.blelocker.library.Code;
import com.galtavia.blelocker.library.connect.response.BleGeneralResponse;
import com.galtavia.blelocker.library.utils.BluetoothLog;

import java.util.UUID;

public abstract class BleRequest {
    private static final int TIMEOUT = 10000;
    private final BleGeneralResponse response;
    private final Bundle extras = new Bundle();
    private final Handler handler = new Handler(Looper.getMainLooper());
    // the whole request, and each frame write
    private final Runnable timeout = () -> onRequestCompleted(Code.REQUEST_TIMEDOUT),
            writeTimeout = () -> onRequestCompleted(Code.REQUEST_TIMEDOUT);
    private BluetoothGatt gatt;
    private int status;
    private Runnable done;

    public BleRequest(BleGeneralResponse response) {
        this.response = response;
    }

    /** status: 0 disconnected, 19 connected with notifications on; done runs once the response is given */
    public void process(BluetoothGatt gatt, int status, Runnable done) {
        this.gatt = gatt;
        this.status = status;
        this.done = done;
        handler.postDelayed(timeout, TIMEOUT);
        processRequest();
    }

    public abstract void processRequest();

    protected int getCurrentStatus() {
        return status;
    }

    protected void checkRuntime() {
        if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("BleRequest off the main thread");
    }

    protected void log(String msg) {
        BluetoothLog.v(getClass().getSimpleName() + ": " + msg);
    }

    protected boolean writeCharacteristic(UUID service, UUID character, byte[] value) {
        BluetoothGattService s = gatt == null ? null : gatt.getService(service);
        BluetoothGattCharacteristic c = s == null ? null : s.getCharacteristic(character);
        return c != null && c.setValue(value) && gatt.writeCharacteristic(c);
    }

    protected void startRequestTiming() {
        handler.postDelayed(writeTimeout, TIMEOUT);
    }

    protected void stopRequestTiming() {
        handler.removeCallbacks(writeTimeout);
    }

    public void onRequestCompleted(int code) {
        if (done == null) return;
        handler.removeCallbacksAndMessages(null);
        Runnable d = done;
        done = null;
        response.onResponse(code, extras);
        d.run();
    }

    protected void putParcelable(String key, Parcelable value) {
        extras.putParcelable(key, value);
    }
}
