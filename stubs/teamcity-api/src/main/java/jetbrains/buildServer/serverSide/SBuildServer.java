/* Stand-in for TeamCity's open API (the program that loads this plug-in): only what the plug-in and its host call. */
package jetbrains.buildServer.serverSide;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import jetbrains.buildServer.ExtensionHolder;

/** Keeps the extensions registered on it, by type and name, so that the host finds them again. */
public class SBuildServer implements ExtensionHolder {
    private final Map<Class<?>, Map<String, Object>> extensions = new LinkedHashMap<>();

    @Override
    public synchronized <T> void registerExtension(Class<T> type, String name, T extension) {
        extensions.computeIfAbsent(type, k -> new LinkedHashMap<>()).put(name, extension);
    }

    @Override
    public synchronized <T> Collection<T> getExtensions(Class<T> type) {
        Collection<T> found = new ArrayList<>();
        extensions.getOrDefault(type, new LinkedHashMap<>()).values().forEach(e -> found.add(type.cast(e)));
        return found;
    }

    public synchronized <T> T getExtension(Class<T> type, String name) {
        return type.cast(extensions.getOrDefault(type, new LinkedHashMap<>()).get(name));
    }
}
