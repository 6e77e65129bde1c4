// Stand-in for the TOP lock library's BleConnectStatusListener: onConnectStatusChanged(mac, status), status 16 connected, 32 disconnected.
package com.galtavia.blelocker.library.connect.listener;

import com.galtavia.blelocker.library.receiver.listener.BleConnectStatusChangeListener;

public abstract class BleConnectStatusListener extends BleConnectStatusChangeListener {
}
