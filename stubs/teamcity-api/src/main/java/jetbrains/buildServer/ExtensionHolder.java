/* Stand-in for TeamCity's open API (the program that loads this plug-in): only what the plug-in and its host call. */
package jetbrains.buildServer;

import java.util.Collection;

public interface ExtensionHolder {
    <T> void registerExtension(Class<T> type, String name, T extension);

    <T> Collection<T> getExtensions(Class<T> type);
}
