/* Replacement for the Xray Java client library, over real HTTP. */
package com.soldara.xray.service.impl;

import com.soldara.xray.model.FileStream;
import com.soldara.xray.model.UploadResult;
import com.soldara.xray.service.XrayTestImporter;

import org.apache.http.client.methods.HttpPost;

/** Cucumber features import on Jira server. */
public class XrayTestImporterImpl extends XrayHttp implements XrayTestImporter {
    public XrayTestImporterImpl(String url, String username, String password) {
        super(url, username, password);
    }

    /** For XrayTestImporterCloudImpl. */
    XrayTestImporterImpl(String url, String token) {
        super(url, token);
    }

    public UploadResult importFeatures(String projectKey, FileStream file) {
        HttpPost post = new HttpPost(url("/import/feature", "projectKey", projectKey));
        post.setEntity(multipart(file, null));
        return new UploadResult(sendText(post));
    }
}
