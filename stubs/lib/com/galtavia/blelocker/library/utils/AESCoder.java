// Stand-in for the TOP lock library's AESCoder: AES/ECB without padding (SendPacket pads to 16 bytes itself).
package com.galtavia.blelocker.library.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESCoder {
    public static byte[] encode(byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }
}
