/*
 * Records lock events: saveLinkaMerchantActivity stamps the lock with the device's last known
 * location and saves it, then recordActivity builds a log entry from the lock's current state.
 * recordActivity picks a description and an alarm flag from the activity type, posts a change
 * event on the default EventBus and hands the entry to the merchant API service with callbacks
 * that ignore the outcome. removeAllActivitiesForLinka clears stored entries for one lock from the
 * local ActiveAndroid table.
 */
package com.pritazo.linkaapikit.module.model;

import android.location.Location;
import android.os.Build;

import com.activeandroid.Model;
import com.activeandroid.query.Delete;
import com.pritazo.linkaapikit.module.api.LinkaAPIServiceConfig;
import com.pritazo.linkaapikit.module.api.LinkaMerchantAPIServiceImpl;
import com.pritazo.linkaapikit.module.api.LinkaMerchantlockAPIServiceResponse;

import de.greenrobot.event.EventBus;

import java.io.Serializable;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One activity log entry; extending Model lets ActiveAndroid store it as a table row keyed by its
 * fields.
 */
public class LinkaMerchantActivity  extends Model implements Serializable  {

    /**
     * Each code matches the constant's position in this list, and the code, not the name, is what
     * gets stored in linka_activity_status.
     */
    public enum ActivityType {
        isUnknown(0),
        isConnected(1),
        isDisconnected(2),
        isRenamed(3),
        isLocked(4),
        isUnlocked(5),
        isBatteryLow(6),
        isBatteryCriticallyLow(7),
        isTamperAlert(8),
        isSystem(9),
        isOutOfRange(10),
        isBackInRange(11),
        isStalled(12),
        isLockJam(13),
        isUnlockJam(14);

        private int code;

        private ActivityType(int code) {
            this.code = code;
        }

        public int getCode() { return code; }
    }

    /**
     * Posted as a plain string event, so subscribers receive this exact string rather than an
     * activity object.
     */
    public final static String LINKA_ACTIVITY_ON_CHANGE = "LINKA_ACTIVITY_ON_CHANGE";

    public long linka_id = 0;               // local linka identifier
    public String linka_uuid = "";          // android device ID
    public String lock_serial_no = "";      // lock mac address / identifier
    public String platform = "Android";     // mobile platform (Android / iOS)
    public String os_version = "";          // Android release number
    public String fw_version = "";          // lock firmware version
    public String api_version = "";         // Linka API version
    public int pac = 0;                     // PAC code
    public long actuations = 0;             // Actuation counter
    /**
     * Placeholder until recordActivity copies the lock's reading over it.
     */
    public double temperature = -100.0;     // lock temperature
    public int battery_percent = 0;         // Battery life 0..100%
    public int linka_activity_status = 0;   // LinkaMerchantActivity type
    public String msg_desc = "";            // message description
    public String latitude = "";            // Location
    public String longitude = "";           // Location
    public boolean alarm = false;           // alarm flag

    /**
     * Save activity to remote Linka API server
     *
     * @param l the Linka
     * @param at the LinkaMerchantActivity.ActivityType
     * @param latitude GPS latitude
     * @param longitude GPS longitude
     * @return Success (true)
     */
    static boolean recordActivity(Linka l, ActivityType at, Double latitude, Double longitude) {

        LinkaMerchantActivity linkaActivityLog = new LinkaMerchantActivity();

        linkaActivityLog.linka_id = l.getId();
        linkaActivityLog.lock_serial_no = l.lock_mac_address;
        linkaActivityLog.linka_uuid = LinkaAPIServiceConfig.getSecureAndroidId();
        linkaActivityLog.os_version = Build.VERSION.RELEASE;
        linkaActivityLog.fw_version = l.fw_version;
        // A fixed string is sent here rather than a value read from the service config.
        linkaActivityLog.api_version = "1.6";
        linkaActivityLog.pac = l.pac;
        linkaActivityLog.actuations = l.actuations;
        linkaActivityLog.temperature = l.temperature;
        linkaActivityLog.battery_percent = l.batteryPercent;

        String msgDesc = "";

        // Types with no branch (isUnknown, isConnected, isDisconnected, isRenamed, isSystem) keep
        // an empty description; for isBatteryLow with batteryPercent 15 the text becomes "Battery
        // low at 15%".
        if (at.getCode() == ActivityType.isLocked.getCode() ) {
            msgDesc = "Locked";
        } else if (at.getCode() == ActivityType.isUnlocked.getCode() ) {
            msgDesc = "Unlocked";
        } else if (at.getCode() == ActivityType.isBatteryLow.getCode() ) {
            msgDesc = "Battery low at " + linkaActivityLog.battery_percent + "%";
        } else if (at.getCode() == ActivityType.isBatteryCriticallyLow.getCode() ) {
            msgDesc = "Battery critically low at " + linkaActivityLog.battery_percent + "%";
        } else if (at.getCode() == ActivityType.isTamperAlert.getCode() ) {
            msgDesc = "Tamper Alert";
        } else if (at.getCode() == ActivityType.isBackInRange.getCode() ) {
            msgDesc = "Back in Range";
        } else if (at.getCode() == ActivityType.isOutOfRange.getCode() ) {
            msgDesc = "Out of Range";
        } else if (at.getCode() == ActivityType.isStalled.getCode() ) {
            msgDesc = "Stalled";
        } else if (at.getCode() == ActivityType.isLockJam.getCode() ) {
            msgDesc = "Locked Jam";
        } else if (at.getCode() == ActivityType.isUnlockJam.getCode() ) {
            msgDesc = "Unlocked Jam";
        }

        linkaActivityLog.msg_desc = msgDesc;
        // Reset to empty so the concatenation below yields only the number.
        linkaActivityLog.latitude = "";
        linkaActivityLog.longitude = "";

        // Location is left empty only when both coordinates are zero
        if ( (latitude != 0) || (longitude != 0) ) {
            // Concatenation turns each Double into its string form, so latitude 0.0 with longitude
            // 12.5 still passes the check and stores "0.0" and "12.5"; both arguments must be
            // non-null because the check unboxes them.
            linkaActivityLog.latitude += latitude;
            linkaActivityLog.longitude += longitude;
        }
        linkaActivityLog.linka_activity_status = at.getCode();


        // Run through alarm states
        if (at == ActivityType.isTamperAlert && l.settings_tamper_siren) {
            linkaActivityLog.alarm = true;
        }
        if (at == ActivityType.isBatteryLow) {
            linkaActivityLog.alarm = true;
        }
        if (at == ActivityType.isBatteryCriticallyLow) {
            linkaActivityLog.alarm = true;
        }
        if (at == ActivityType.isBackInRange) {
            linkaActivityLog.alarm = true;
        }
        if (at == ActivityType.isOutOfRange) {
            linkaActivityLog.alarm = true;
        }
        if (at == ActivityType.isStalled) {
            linkaActivityLog.alarm = true;
        }
        if (at == ActivityType.isLockJam) {
            linkaActivityLog.alarm = true;
        }
        if (at == ActivityType.isUnlockJam) {
            linkaActivityLog.alarm = true;
        }

        // Posted before the server call, so listeners are told of a change whatever the server
        // later does.
        EventBus.getDefault().post(LinkaMerchantActivity.LINKA_ACTIVITY_ON_CHANGE);

        // Both callbacks are empty, so a server error or network failure is dropped silently and
        // does not affect the return value.
        LinkaMerchantAPIServiceImpl.merchant_activities(linkaActivityLog, new Callback<LinkaMerchantlockAPIServiceResponse>() {
            @Override
            public void onResponse(Call<LinkaMerchantlockAPIServiceResponse> call, Response<LinkaMerchantlockAPIServiceResponse> response) { }
            @Override
            public void onFailure(Call<LinkaMerchantlockAPIServiceResponse> call, Throwable t) { }
        });

        // Always true, even if the send later fails.
        return true;
    }

    /**
     * Returns true whether or not any rows matched; the server's copy of these entries is left
     * untouched.
     */
    public static boolean removeAllActivitiesForLinka(Linka l){
        // only delete locally
        new Delete().from(LinkaMerchantActivity.class).where("linka_id = ?", l.getId()).execute();

        return true;
    }

    /**
     * Save the Linka Activity then try to send it
     * @param l the Linka
     * @param at the LinkaMerchantActivity.ActivityType
     * @return Success (true)
     */
    public static boolean saveLinkaMerchantActivity(Linka l, ActivityType at) {

        // update the Linka object with its last known location
        Location loc = LinkaAPIServiceConfig.getLastKnownLocation();

        // Store location
        Double lastLatitude = 0.0;
        // With no known location both stay 0.0, which leaves the location fields empty on both the
        // lock and the log entry.
        Double lastLongitude = 0.0;

        if(loc != null){
            lastLatitude = loc.getLatitude();
            lastLongitude = loc.getLongitude();
        }

        // Cleared first so the += below writes just the coordinate instead of appending to the
        // previous value.
        l.latitude = "";
        l.longitude = "";

        // Same rule as in recordActivity: only a 0.0/0.0 pair is treated as no location.
        if ( (lastLatitude != 0) || (lastLongitude != 0) ) {
            l.latitude += lastLatitude;
            l.longitude += lastLongitude;
        }

        // save
        l.save();

        // Then create a linka log and send to server
        return LinkaMerchantActivity.recordActivity(l, at, lastLatitude, lastLongitude);

    }
}
