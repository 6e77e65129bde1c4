/*
 * Success callback carrying battery and RFID text plus an opened flag.
 */
package com.galtavia.blelocker.library.protocol;

public interface IQueryOpenStateResponse extends IProtocolResponse  {
    void onResponseSuccess(String battery, String rfid, boolean opend);
}
