// Stand-in for the TOP lock library's BluetoothLog: verbose lines to logcat.
package com.galtavia.blelocker.library.utils;

import android.util.Log;

public class BluetoothLog {
    public static void v(String msg) {
        Log.v("BluetoothLog", msg);
    }
}
