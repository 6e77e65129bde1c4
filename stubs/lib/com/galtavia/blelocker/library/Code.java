// Stand-in for the TOP lock library's Code: result codes of BluetoothClient and the packet classes, by name.
package com.galtavia.blelocker.library;

public class Code {
    public static final int REQUEST_SUCCESS = 0, REQUEST_FAILED = -1, REQUEST_TIMEDOUT = -7;

    public static String toString(int code) {
        switch (code) {
            case REQUEST_SUCCESS: return "REQUEST_SUCCESS";
            case REQUEST_FAILED: return "REQUEST_FAILED";
            case -2: return "WRITE_FAILED";
            case REQUEST_TIMEDOUT: return "REQUEST_TIMEDOUT";
            case -10: return "PACKET_ERROR";
            case -11: return "CHECKSUM_ERROR";
            case -12: return "DATA_SIZE_ERROR";
            default: return (code <= -17 && code >= -24 ? "DEVICE_ERROR " : "UNKNOWN ") + code;
        }
    }
}
