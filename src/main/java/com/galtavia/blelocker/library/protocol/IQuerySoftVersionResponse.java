/*
 * Success callback delivering the software version as a string.
 */
package com.galtavia.blelocker.library.protocol;

public interface IQuerySoftVersionResponse extends IProtocolResponse {
    void onResponseSuccess(String version);
}
