/* Stand-in for TeamCity's open API (the program that loads this plug-in): only what the plug-in and its host call. */
package jetbrains.buildServer.controllers;

import java.util.LinkedHashMap;
import java.util.Map;

/** Validation errors by field id. */
public class ActionErrors {
    private final Map<String, String> errors = new LinkedHashMap<>();

    public void addError(String id, String message) { errors.put(id, message); }

    public boolean hasErrors() { return !errors.isEmpty(); }

    public Map<String, String> getErrors() { return errors; }
}
