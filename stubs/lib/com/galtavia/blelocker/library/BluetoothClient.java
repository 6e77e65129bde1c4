// Stand-in for the TOP lock library's BluetoothClient: connects to TOP/RING+ locks over android.bluetooth, sends the library's packets, takes the lock's notifications.
/*
 * What a lock has to answer:
 * - GATT service 0000fff0-0000-1000-8000-00805f9b34fb. The app writes to characteristic 0000fff2-0000-1000-8000-00805f9b34fb
 *   and takes notifications from 0000fff1-0000-1000-8000-00805f9b34fb (descriptor 00002902-0000-1000-8000-00805f9b34fb).
 * - Connect: connectGatt(autoConnect false), discoverServices, setCharacteristicNotification and a write of
 *   ENABLE_NOTIFICATION_VALUE to that descriptor; connected once the descriptor write reports GATT_SUCCESS.
 * - Request (SendPacket): frame = FE code len data chk (chk = XOR of code, len and data bytes); the app sends
 *   AES/ECB/NoPadding(key, first 5 bytes of MD5(frame) + frame, zero-padded to a multiple of 16), the key being the
 *   key string cut or '0'-padded to 16 characters, as bytes. Codes: 01 open lock, 09 open without beep, 06 query open state.
 *   Sent in pieces of up to 20 bytes (writeCharacteristic, default write type), each after the previous
 *   onCharacteristicWrite reports GATT_SUCCESS.
 * - Reply: one plaintext notification FE code len data chk of exactly len+4 bytes. Open lock: data empty or 00 (FF..F9 are
 *   lock errors); query open state: 5 bytes, 2 battery, 2 more, 1 state (1 open). A notification with code 87 and the
 *   same framing says the lock was closed, at any time. Set the characteristic value before onCharacteristicChanged.
 */
package com.galtavia.blelocker.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.galtavia.blelocker.library.connect.listener.BleConnectStatusListener;
import com.galtavia.blelocker.library.connect.listener.EnableNotifyListener;
import com.galtavia.blelocker.library.connect.listener.IBluetoothGattResponse;
import com.galtavia.blelocker.library.connect.listener.WriteCharacterListener;
import com.galtavia.blelocker.library.connect.options.BleConnectOptions;
import com.galtavia.blelocker.library.connect.request.BleRequest;
import com.galtavia.blelocker.library.connect.request.BleWritePacketRequest;
import com.galtavia.blelocker.library.connect.response.BleConnectResponse;
import com.galtavia.blelocker.library.connect.response.BluetoothGattResponse;
import com.galtavia.blelocker.library.model.BleGattProfile;
import com.galtavia.blelocker.library.packet.SendPacket;
import com.galtavia.blelocker.library.protocol.ICloseListener;
import com.galtavia.blelocker.library.protocol.IConnectResponse;
import com.galtavia.blelocker.library.protocol.IEmptyResponse;
import com.galtavia.blelocker.library.protocol.IQueryOpenStateResponse;
import com.galtavia.blelocker.library.protocol.packet.OpenLockPacket;
import com.galtavia.blelocker.library.protocol.packet.OpenLockWithoutBeepPacket;
import com.galtavia.blelocker.library.protocol.packet.QueryOpenStatePacket;
import com.galtavia.blelocker.library.protocol.response.AbstractResponse;
import com.galtavia.blelocker.library.protocol.response.ConnectResponse;
import com.galtavia.blelocker.library.protocol.response.NotifyCloseWrap;
import com.galtavia.blelocker.library.protocol.response.QueryOpenStateResponse;
import com.galtavia.blelocker.library.protocol.response.WrapEmptyResponse;
import com.galtavia.blelocker.library.utils.Global;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BluetoothClient implements IBluetoothClient {
    private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"),
            NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"),
            WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"),
            CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int CONNECTED = 16, DISCONNECTED = 32;
    private final Context context;
    // all GATT work and every callback run on the main thread
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Conn> conns = new HashMap<>();
    private final Map<String, List<BleConnectStatusListener>> statusListeners = new ConcurrentHashMap<>();
    private final Map<String, List<ICloseListener>> closeListeners = new ConcurrentHashMap<>();

    public BluetoothClient(Context context) {
        this.context = context;
    }

    @Override
    public void connect(String mac, BleConnectOptions options, IConnectResponse response) {
        handler.post(() -> conn(mac).connect(options, new ConnectResponse(response)));
    }

    @Override
    public void disconnect(String mac) {
        handler.post(() -> conn(mac).close(Code.REQUEST_FAILED));
    }

    @Override
    public void registerConnectStatusListener(String mac, BleConnectStatusListener listener) {
        list(statusListeners, mac).add(listener);
    }

    @Override
    public void unregisterConnectStatusListener(String mac, BleConnectStatusListener listener) {
        list(statusListeners, mac).remove(listener);
    }

    @Override
    public void notifyClose(String mac, ICloseListener listener) {
        list(closeListeners, mac).add(listener);
    }

    @Override
    public void unnotifyClose(String mac, ICloseListener listener) {
        list(closeListeners, mac).remove(listener);
    }

    @Override
    public void openLock(String mac, String key, boolean beep, IEmptyResponse response) {
        send(mac, key, () -> beep ? OpenLockPacket.newPacket() : OpenLockWithoutBeepPacket.newPacket(), new WrapEmptyResponse(response));
    }

    @Override
    public void queryOpenState(String mac, String key, IQueryOpenStateResponse response) {
        send(mac, key, QueryOpenStatePacket::newPacket, new QueryOpenStateResponse(response));
    }

    // this client runs no search of its own
    @Override
    public void stopSearch() {
    }

    private void send(String mac, String key, Callable<SendPacket> packet, AbstractResponse response) {
        handler.post(() -> {
            SendPacket p;
            try {
                Global.key = key;
                p = packet.call();
            } catch (Exception e) {
                response.onResponseFail(Code.REQUEST_FAILED);
                return;
            }
            conn(mac).add(new BleWritePacketRequest(SERVICE, WRITE, p,
                    (code, data) -> response.onResponse(code, data.getParcelable("extra.packet.value"))));
        });
    }

    private Conn conn(String mac) {
        Conn c = conns.get(mac);
        if (c == null) conns.put(mac, c = new Conn(mac));
        return c;
    }

    private static <T> List<T> list(Map<String, List<T>> map, String mac) {
        return map.computeIfAbsent(mac, k -> new CopyOnWriteArrayList<>());
    }

    private class Conn implements IBluetoothGattResponse {
        private final String mac;
        private final Queue<BleRequest> queue = new LinkedList<>();
        private final Runnable timeout = () -> retry(Code.REQUEST_TIMEDOUT);
        private BleRequest current;
        private BluetoothGatt gatt;
        private BleConnectOptions options;
        private BleConnectResponse response;
        // status 0 disconnected, 2 connected, 19 notifications on; step of a connect under way (0 connect,
        // 1 discover services, 2 enable notifications), -1 none
        private int status, step = -1, tries;

        Conn(String mac) {
            this.mac = mac;
        }

        void connect(BleConnectOptions options, BleConnectResponse response) {
            this.options = options;
            this.response = response;
            if (status == 19) response.onResponse(Code.REQUEST_SUCCESS, new BleGattProfile(gatt.getServices()));
            else if (step < 0) run(0, 0);
        }

        private void run(int step, int tries) {
            this.step = step;
            this.tries = tries;
            handler.postDelayed(timeout, options.getTimeout(step));
            boolean ok;
            if (step == 0) {
                if (gatt != null) gatt.close();
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                String address = mac.toUpperCase(Locale.ROOT);
                gatt = adapter != null && BluetoothAdapter.checkBluetoothAddress(address)
                        ? adapter.getRemoteDevice(address).connectGatt(context, false, new BluetoothGattResponse(this)) : null;
                ok = gatt != null;
            } else if (step == 1) {
                ok = gatt.discoverServices();
            } else {
                BluetoothGattService s = gatt.getService(SERVICE);
                BluetoothGattCharacteristic c = s == null ? null : s.getCharacteristic(NOTIFY);
                BluetoothGattDescriptor d = c == null ? null : c.getDescriptor(CCCD);
                ok = d != null && gatt.setCharacteristicNotification(c, true)
                        && d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) && gatt.writeDescriptor(d);
            }
            if (!ok) retry(Code.REQUEST_FAILED);
        }

        private void retry(int code) {
            handler.removeCallbacks(timeout);
            if (tries < options.getRetry(step)) run(step, tries + 1);
            else close(code);
        }

        void close(int code) {
            handler.removeCallbacks(timeout);
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
                gatt = null;
            }
            boolean was = status != 0;
            status = 0;
            if (step >= 0) {
                step = -1;
                response.onResponse(code, null);
            }
            if (was) for (BleConnectStatusListener l : list(statusListeners, mac)) l.onInvoke(mac, DISCONNECTED);
            if (current != null) current.onRequestCompleted(code);
            else next();
        }

        void add(BleRequest request) {
            queue.add(request);
            next();
        }

        // requests wait while a connect is under way; without a connection they fail at once
        private void next() {
            if (current != null || step >= 0 || queue.isEmpty()) return;
            current = queue.poll();
            current.process(gatt, status, () -> {
                current = null;
                next();
            });
        }

        @Override
        public void onConnectionStateChange(int st, int newState) {
            handler.post(() -> {
                if (step == 0 && newState == BluetoothProfile.STATE_CONNECTED && st == BluetoothGatt.GATT_SUCCESS) {
                    handler.removeCallbacks(timeout);
                    status = 2;
                    for (BleConnectStatusListener l : list(statusListeners, mac)) l.onInvoke(mac, CONNECTED);
                    run(1, 0);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    if (step == 0) retry(Code.REQUEST_FAILED);
                    else if (gatt != null) close(Code.REQUEST_FAILED);
                }
            });
        }

        @Override
        public void onServicesDiscovered(int st) {
            handler.post(() -> {
                if (step != 1) return;
                handler.removeCallbacks(timeout);
                if (st == BluetoothGatt.GATT_SUCCESS && gatt.getService(SERVICE) != null) run(2, 0);
                else retry(Code.REQUEST_FAILED);
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGattDescriptor descriptor, int st) {
            handler.post(() -> {
                if (step != 2) return;
                if (st != BluetoothGatt.GATT_SUCCESS) {
                    retry(Code.REQUEST_FAILED);
                    return;
                }
                handler.removeCallbacks(timeout);
                step = -1;
                status = 19;
                response.onResponse(Code.REQUEST_SUCCESS, new BleGattProfile(gatt.getServices()));
                next();
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int st, byte[] value) {
            handler.post(() -> {
                if (current instanceof WriteCharacterListener) ((WriteCharacterListener) current).onCharacteristicWrite(characteristic, st, value);
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic, byte[] value) {
            handler.post(() -> {
                if (value != null && value.length > 1 && value[1] == (byte) 0x87) {
                    for (ICloseListener l : list(closeListeners, mac)) new NotifyCloseWrap(l).onNotify(value);
                } else if (current instanceof EnableNotifyListener) {
                    ((EnableNotifyListener) current).onCharacteristicChanged(characteristic, value);
                }
            });
        }
    }
}
