/* Replacement for the Xray Java client library, over real HTTP. */
package com.soldara.xray.service.impl;

import com.soldara.xray.service.XrayExporter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.apache.http.client.methods.HttpGet;

/** Cucumber features export on Jira server. */
public class XrayExporterImpl extends XrayHttp implements XrayExporter {
    public XrayExporterImpl(String url, String username, String password) {
        super(url, username, password);
    }

    /** For XrayExporterCloudImpl. */
    XrayExporterImpl(String url, String token) {
        super(url, token);
    }

    public InputStream downloadFeatures(String keys, String filter, String fz) {
        String url = cloud ? url("/export/cucumber", "keys", keys, "filter", filter)
                : url("/export/test", "keys", keys, "filter", filter, "fz", fz);
        return new ByteArrayInputStream(send(new HttpGet(url)));
    }
}
