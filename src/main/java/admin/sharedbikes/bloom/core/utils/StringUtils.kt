/*
 * Provides checks for email, phone and MAC address strings, plus hex conversion. bytesToHex writes
 * two uppercase hex digits per byte. hexToBytes reverses this and accepts digits in either case.
 */
package admin.sharedbikes.bloom.core.utils

class StringUtils {
        companion object {
                private val HEX_ARRAY = "0123456789ABCDEF".toCharArray()

                /**
                 * Null is checked as an empty string, which the email pattern does not match, so
                 * the result is false.
                 */
                fun isEmailValid(email: String?): Boolean =
                        android.util.Patterns.EMAIL_ADDRESS.matcher(email ?: "").matches()

                fun isPhoneNumberValid(phone: String): Boolean =
                        android.util.Patterns.PHONE.matcher(phone).matches()

                /**
                 * Needs exactly six two-digit pairs separated by colons. For example,
                 * "aa:BB:01:23:45:67" matches, but a dash-separated address does not.
                 */
                fun isMacAddressValid(macAddress: String) =
                        macAddress.matches(Regex("^([0-9A-Fa-f]{2}[:]){5}([0-9A-Fa-f]{2})$"))

                fun bytesToHex(bytes: ByteArray): String {
                        val hexChars = StringBuffer()
                        for (j in bytes.indices) {
                                // The mask turns a signed byte into 0 to 255. For example, byte -1
                                // becomes 255, which gives "F" then "F". Without the mask the
                                // sign-extended int would index outside HEX_ARRAY.
                                val v = bytes[j].toInt() and 0xFF
                                hexChars.append(HEX_ARRAY[v.ushr(4)])
                                hexChars.append(HEX_ARRAY[v and 0x0F])
                        }
                        return hexChars.toString()
                }

                /**
                 * Converts a hex String to a byte array. The String has to be of even length. Otherwise
                 * an IllegalArgumentException is thrown.
                 *
                 * @param hexRepresentation a hex String to be converted
                 * @return a byte[] representing the received String of hex
                 */
                fun hexToBytes(hexRepresentation: String): ByteArray {

                        // Throws on odd length, so the loop below can always read a pair. An empty
                        // string passes and returns an empty array.
                        if (hexRepresentation.length % 2 == 1) {
                                throw IllegalArgumentException(
                                                "hexToBytes requires an even-length String parameter"
                                )
                        }
                        val len = hexRepresentation.length
                        val data = ByteArray(len / 2)
                        var i = 0
                        while (i < len) {
                                // The high digit is shifted four bits and the low digit added. For
                                // example, "1F" gives (1 shl 4) + 15 = 31.
                                data[i / 2] =
                                        ((Character.digit(hexRepresentation[i], 16) shl 4) + Character.digit(
                                                hexRepresentation[i + 1],
                                                16
                                        )).toByte()
                                i += 2
                        }
                        return data
                }
        }
}
