// Stand-in for the TOP lock library's ICloseListener: the lock reports it was closed.
package com.galtavia.blelocker.library.protocol;

public interface ICloseListener {
    void onNotifyClose();
}
