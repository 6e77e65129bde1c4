/*
 * A subclass is built with a MAC address and callbacks, calls findLock to scan, and receives
 * matching advertisements through onLockFound and then onScanRecordUpdated. Connecting, locking
 * and state reporting are left to the abstract methods, with the protected callbacks field to
 * report through. The scan and its timeout share the found flag: deinit stops both, and the
 * timeout reports CONNECTION_ERROR only when no match arrived. The animation getters return
 * LOADING for work in progress and DONE once it is finished, unless a subclass overrides them.
 */
package admin.sharedbikes.bloom.lock;

import admin.sharedbikes.bloom.App;
import admin.sharedbikes.bloom.core.enum_.BloomAnimations;
import admin.sharedbikes.bloom.core.utils.StringUtils;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import com.polidea.rxandroidble.RxBleClient;
import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.scan.ScanResult;
import com.polidea.rxandroidble.scan.ScanSettings;

import rx.Subscription;

/**
 * Base of every lock. findLock() scans for the lock's MAC for up to 30 s: the first match after
 * each call goes to onLockFound, later ones to onScanRecordUpdated.
 */
public abstract class BloomLock {

    public interface LockCallbacks {
        enum LockState { CONNECTING, DISCONNECTED, LOCKING, LOCKED, UNLOCKING, UNLOCKED, NUMBER_UPDATED, UNKNOWN, BUTTON_PRESSED }

        void onLockConnected();

        void onLockDisconnected();

        void onLockStateChanged(LockState state);

        void onLockConnectionError(Exceptions error);
    }

    public enum Exceptions { CONNECTION_ERROR, CONNECTION_TIMEOUT }

    public static class RepublicException extends Exception {
    }

    /**
     * In milliseconds, as Handler.postDelayed takes it: 30 000 ms is 30 s.
     */
    private static final long SEARCH_TIMEOUT = 30 * 1000;

    protected String macAddress;
    protected LockCallbacks callbacks;
    private String lockId;
    private RxBleClient rxBleClient;
    private RxBleDevice bleDevice;
    private Subscription scanSubscription;
    /**
     * Reset by each findLock and set by the first match. It decides whether the next match counts
     * as found or as an update.
     */
    private boolean found;
    /**
     * Bound to the main looper, so the timeout and its error callback run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs when the search time runs out or the scan fails. It stops the scan in both cases but
     * reports an error only if nothing matched.
     */
    private final Runnable searchTimeout = () -> {
        deinit();
        if (!found) callbacks.onLockConnectionError(Exceptions.CONNECTION_ERROR);
    };

    public BloomLock(String macAddress, LockCallbacks callbacks) {
        this.macAddress = macAddress;
        this.callbacks = callbacks;
        // initBLE runs inside this constructor, before a subclass constructor has set its own
        // fields, so an override sees those fields unset.
        initBLE();
    }

    public String getLockId() {
        return lockId;
    }

    public void setLockId(String lockId) {
        this.lockId = lockId;
    }

    public RxBleDevice getBleDevice() {
        return bleDevice;
    }

    protected void initBLE() {
        // Reads App.instance, which is null until the Application's onCreate has run.
        rxBleClient = RxBleClient.create(App.getInstance());
    }

    protected void findLock() {
        found = false;
        handler.removeCallbacks(searchTimeout);
        // Each call restarts the full 30 s window, even while a scan is already running.
        handler.postDelayed(searchTimeout, SEARCH_TIMEOUT);
        // A running scan is kept rather than started twice; only the flag and the timer are reset.
        if (scanSubscription != null && !scanSubscription.isUnsubscribed()) return;
        scanSubscription = rxBleClient.scanBleDevices(new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .build())
                .subscribe(this::onSearchResult, throwable -> searchTimeout.run());
    }

    private void onSearchResult(ScanResult result) {
        RxBleDevice device = result.getBleDevice();
        // MACs are compared ignoring case; every other device's advertisement is dropped.
        if (!device.getMacAddress().equalsIgnoreCase(macAddress)) return;
        if (found) {
            onScanRecordUpdated(device.getBluetoothDevice(), result.getRssi(), result.getScanRecord().getBytes());
        } else {
            found = true;
            // Replaced on the first match after each findLock.
            bleDevice = device;
            onLockFound(device.getBluetoothDevice(), result.getRssi(), result.getScanRecord().getBytes());
        }
    }

    protected void deinit() {
        handler.removeCallbacks(searchTimeout);
        // The timer is removed first, so a stopped search cannot report a timeout later.
        if (scanSubscription != null && !scanSubscription.isUnsubscribed()) scanSubscription.unsubscribe();
    }

    protected static String byteArrayToHex(byte[] bytes) {
        return StringUtils.Companion.bytesToHex(bytes);
    }

    public abstract void onLockFound(BluetoothDevice device, int rssi, byte[] scanRecord);

    public abstract void onScanRecordUpdated(BluetoothDevice device, int rssi, byte[] scanRecord);

    public abstract void connect();

    public abstract void disconnect();

    public abstract LockCallbacks.LockState getLockState();

    public abstract boolean isConnected();

    public abstract void lock();

    public abstract void unlock();

    public abstract boolean isLockType(LockType type);

    public BloomAnimations getUnlockingAnimation() {
        return BloomAnimations.LOADING;
    }

    public BloomAnimations getLockingAnimation() {
        return BloomAnimations.LOADING;
    }

    public BloomAnimations getUnlockedAnimation() {
        return BloomAnimations.DONE;
    }

    public BloomAnimations getLockedAnimation() {
        return BloomAnimations.DONE;
    }
}
