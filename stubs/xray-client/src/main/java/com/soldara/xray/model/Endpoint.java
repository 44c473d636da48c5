/* Replacement for the Xray Java client library, over real HTTP. */
package com.soldara.xray.model;

import static com.soldara.xray.model.DataParameter.FILEPATH;
import static com.soldara.xray.model.DataParameter.INFO;
import static com.soldara.xray.model.QueryParameter.*;
import static org.apache.http.entity.ContentType.APPLICATION_JSON;
import static org.apache.http.entity.ContentType.APPLICATION_XML;

import org.apache.http.entity.ContentType;

/** Results import formats; the suffix follows /import/execution. */
public enum Endpoint {
    XRAY_JSON("XRAY JSON", "", APPLICATION_JSON),
    XRAY_JSON_MULTIPART("XRAY JSON MULTIPART", "/multipart", APPLICATION_JSON),
    CUCUMBER("CUCUMBER", "/cucumber", APPLICATION_JSON),
    CUCUMBER_MULTIPART("CUCUMBER MULTIPART", "/cucumber/multipart", APPLICATION_JSON),
    BEHAVE("BEHAVE", "/behave", APPLICATION_JSON),
    BEHAVE_MULTIPART("BEHAVE MULTIPART", "/behave/multipart", APPLICATION_JSON),
    JUNIT("JUNIT", "/junit", APPLICATION_XML),
    JUNIT_MULTIPART("JUNIT MULTIPART", "/junit/multipart", APPLICATION_XML),
    TESTNG("TESTNG", "/testng", APPLICATION_XML),
    TESTNG_MULTIPART("TESTNG MULTIPART", "/testng/multipart", APPLICATION_XML),
    NUNIT("NUNIT", "/nunit", APPLICATION_XML),
    NUNIT_MULTIPART("NUNIT MULTIPART", "/nunit/multipart", APPLICATION_XML),
    ROBOT("ROBOT", "/robot", APPLICATION_XML),
    ROBOT_MULTIPART("ROBOT MULTIPART", "/robot/multipart", APPLICATION_XML);

    private final String name;
    private final String suffix;
    private final ContentType resultsMediaType;

    Endpoint(String name, String suffix, ContentType resultsMediaType) {
        this.name = name;
        this.suffix = suffix;
        this.resultsMediaType = resultsMediaType;
    }

    public String getName() {
        return name;
    }

    public String getSuffix() {
        return suffix;
    }

    public ContentType getResultsMediaType() {
        return resultsMediaType;
    }

    /** Media type of the info part; null when the format has none. */
    public ContentType getInfoFieldMediaType() {
        return suffix.endsWith("/multipart") ? APPLICATION_JSON : null;
    }

    public Parameter[] getConfigurableFields() {
        if (getInfoFieldMediaType() != null) {
            return new Parameter[]{FILEPATH, INFO};
        }
        if (resultsMediaType == APPLICATION_XML) {
            return new Parameter[]{FILEPATH, PROJECT_KEY, TEST_EXEC_KEY, TEST_PLAN_KEY, TEST_ENVIRONMENTS, REVISION, FIX_VERSION};
        }
        return new Parameter[]{FILEPATH};
    }
}
