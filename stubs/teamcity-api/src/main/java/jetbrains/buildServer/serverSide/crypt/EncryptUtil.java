/* Stand-in for TeamCity's open API (the program that loads this plug-in): only what the plug-in and its host call. */
package jetbrains.buildServer.serverSide.crypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Turns a secret into a marked form that is not plain text (XOR with a fixed key, then Base64) and back. */
public class EncryptUtil {
    private static final String PREFIX = "scrambled:";
    private static final byte[] KEY = "xray-standin-scramble".getBytes(StandardCharsets.UTF_8);

    private EncryptUtil() { }

    public static String scramble(String value) {
        return PREFIX + Base64.getEncoder().encodeToString(xor(value.getBytes(StandardCharsets.UTF_8)));
    }

    public static boolean isScrambled(String value) {
        return value != null && value.startsWith(PREFIX);
    }

    public static String unscramble(String value) {
        return new String(xor(Base64.getDecoder().decode(value.substring(PREFIX.length()))), StandardCharsets.UTF_8);
    }

    private static byte[] xor(byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] ^= KEY[i % KEY.length];
        }
        return bytes;
    }
}
