/* Stand-in for TeamCity's open API (the program that loads this plug-in): only what the plug-in and its host call. */
package jetbrains.buildServer.util;

public class StringUtil {
    private StringUtil() { }

    public static boolean isEmpty(String value) { return value == null || value.isEmpty(); }

    public static String emptyIfNull(String value) { return value == null ? "" : value; }
}
