// Stand-in for the TOP lock library's Global: the key string the next SendPacket is encrypted with.
package com.galtavia.blelocker.library.utils;

public class Global {
    public static String key;
}
