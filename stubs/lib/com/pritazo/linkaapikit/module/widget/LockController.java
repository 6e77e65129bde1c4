// Stand-in for the Linka SDK's LockController: connects to one Linka lock over GATT, locks and unlocks it.
/*
 * Wire format (the stand-in's own):
 * - GATT service SERVICE with two characteristics: COMMAND (write, with response) and STATUS
 *   (notify, CCCD 00002902-0000-1000-8000-00805f9b34fb).
 * - Command, app to lock: one byte on COMMAND, 0x01 lock, 0x02 unlock.
 * - Status frame, lock to app: one byte on STATUS, the state: 0 locked, 1 unlocked, 2 locking,
 *   3 unlocking.
 * - Once the app enables STATUS notifications the lock notifies its state; on a command it notifies
 *   the moving state (locking or unlocking), then the new one.
 */
package com.pritazo.linkaapikit.module.widget;

import admin.sharedbikes.bloom.App;
import admin.sharedbikes.bloom.lock.linka.LinkaCommunicationManager;
import admin.sharedbikes.bloom.lock.linka.LinkaConnectionManager;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.pritazo.linkaapikit.module.Lock.BLE.BluetoothLEDevice;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockStatusPacket;
import com.pritazo.linkaapikit.module.model.Linka;

import java.util.UUID;

public class LockController {
    public static final UUID SERVICE = UUID.fromString("a0e1b000-5c3d-4b8e-9e7a-2f1c0d3b4a50");
    public static final UUID COMMAND = UUID.fromString("a0e1b001-5c3d-4b8e-9e7a-2f1c0d3b4a50");
    public static final UUID STATUS = UUID.fromString("a0e1b002-5c3d-4b8e-9e7a-2f1c0d3b4a50");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothLEDevice device;
    private final Linka linka;
    private final Handler main = new Handler(Looper.getMainLooper());
    private Context context;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic command;
    private boolean settled;
    private LinkaConnectionManager connectionManager;
    private LinkaCommunicationManager communicationManager;
    private Runnable onRefreshListener;

    public LockController(BluetoothLEDevice device, Linka linka) {
        this.device = device;
        this.linka = linka;
    }

    public Linka getLinka() {
        return linka;
    }

    public void setConnectionManager(LinkaConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
    }

    public void setCommunicationManager(LinkaCommunicationManager communicationManager) {
        this.communicationManager = communicationManager;
    }

    public void setOnRefreshListener(Runnable onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }

    public void initialize() {
        context = App.getInstance();
    }

    public void deinitialize() {
        if (gatt != null) gatt.close();
        gatt = null;
        command = null;
        settled = false;
        linka.setConnected(false);
        context = null;
    }

    public void doConnectDevice() {
        if (context == null || gatt != null) return;
        gatt = device.getDevice().connectGatt(context, false, callback);
    }

    public void doDisconnectDevice() {
        if (gatt != null) gatt.disconnect();
    }

    /** The wire format pairs without bonding, so there is no bond to delete. */
    public void doDeleteAllBonds() {
    }

    public void doLock() {
        send((byte) 1);
    }

    public void doUnlock() {
        send((byte) 2);
    }

    private void send(byte code) {
        if (gatt == null || command == null) return;
        command.setValue(new byte[]{code});
        gatt.writeCharacteristic(command);
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices();
                main.post(() -> {
                    if (gatt != g) return;
                    linka.setConnected(true);
                    if (connectionManager != null) connectionManager.onConnect(LockController.this);
                });
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                g.close();
                main.post(() -> {
                    if (gatt != g) return;
                    gatt = null;
                    command = null;
                    settled = false;
                    linka.setConnected(false);
                    if (connectionManager != null) connectionManager.onLostConnection(LockController.this);
                });
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(SERVICE);
            if (service == null) {
                g.disconnect();
                return;
            }
            command = service.getCharacteristic(COMMAND);
            BluetoothGattCharacteristic statusCharacteristic = service.getCharacteristic(STATUS);
            g.setCharacteristicNotification(statusCharacteristic, true);
            BluetoothGattDescriptor descriptor = statusCharacteristic.getDescriptor(CCCD);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            g.writeDescriptor(descriptor);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            LockStatusPacket packet = new LockStatusPacket(characteristic.getValue());
            main.post(() -> {
                if (gatt != g) return;
                linka.setState(packet.GetLockState());
                if (!settled) {
                    settled = true;
                    if (connectionManager != null) connectionManager.onSettled(LockController.this);
                }
                if (communicationManager != null) communicationManager.onFetchLockStatusPacket(LockController.this, packet);
                if (onRefreshListener != null) onRefreshListener.run();
            });
        }
    };
}
