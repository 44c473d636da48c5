/* Replacement for the Xray Java client library, over real HTTP. */
package com.soldara.xray.model;

/** Optional parameters sent as HTTP query parameters; the key is also the runner parameter name. */
public enum QueryParameter implements Parameter {
    PROJECT_KEY("projectKey", "Project Key"),
    TEST_EXEC_KEY("testExecKey", "Test Execution Key"),
    TEST_PLAN_KEY("testPlanKey", "Test Plan Key"),
    TEST_ENVIRONMENTS("testEnvironments", "Test Environments"),
    REVISION("revision", "Revision"),
    FIX_VERSION("fixVersion", "Fix Version");

    private final String key;
    private final String label;

    QueryParameter(String key, String label) {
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
        return false;
    }
}
