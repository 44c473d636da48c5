/* Stand-in for TeamCity's open API (the program that loads this plug-in): only what the plug-in and its host call. */
package jetbrains.buildServer.serverSide;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** Keeps the registered run types by type name. */
public class RunTypeRegistry {
    private final Map<String, RunType> runTypes = new LinkedHashMap<>();

    public synchronized void registerRunType(RunType runType) {
        runTypes.put(runType.getType(), runType);
    }

    public synchronized RunType findRunType(String type) {
        return runTypes.get(type);
    }

    public synchronized Collection<RunType> getRegisteredRunTypes() {
        return new ArrayList<>(runTypes.values());
    }
}
