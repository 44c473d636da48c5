/* Replacement for the Xray Java client library, over real HTTP. */
package com.soldara.xray.service.impl;

/** The same calls on Xray cloud, with a token from XrayCloudClientImpl.getNewToken(). */
public class XrayExporterCloudImpl extends XrayExporterImpl {
    public XrayExporterCloudImpl(String url, String token) {
        super(url, token);
    }
}
