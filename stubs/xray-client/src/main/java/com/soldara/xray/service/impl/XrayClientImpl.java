/* Replacement for the Xray Java client library, over real HTTP. */
package com.soldara.xray.service.impl;

import com.soldara.xray.service.XrayClient;

import org.apache.http.client.methods.HttpGet;

/** Connection check on Jira server. */
public class XrayClientImpl extends XrayHttp implements XrayClient {
    public XrayClientImpl(String url, String username, String password) {
        super(url, username, password);
    }

    public boolean testConnection() {
        try {
            send(new HttpGet(base + "/rest/api/2/myself"));
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
