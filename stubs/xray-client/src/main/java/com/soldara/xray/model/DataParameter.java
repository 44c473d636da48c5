/* Replacement for the Xray Java client library, over real HTTP. */
package com.soldara.xray.model;

/** Parameters sent as request content. */
public enum DataParameter implements Parameter {
    FILEPATH("filePath", "File Path"),
    INFO("info", "Test Execution Fields");

    private final String key;
    private final String label;

    DataParameter(String key, String label) {
        this.key = key;
        this.label = label;
    }

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }

    public boolean isRequired() {
        return true;
    }
}
