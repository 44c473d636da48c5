/* Replacement for the Xray Java client library, over real HTTP. */
package com.soldara.xray.service.impl;

import com.soldara.xray.model.Content;
import com.soldara.xray.model.DataParameter;
import com.soldara.xray.model.Endpoint;
import com.soldara.xray.model.QueryParameter;
import com.soldara.xray.model.UploadResult;
import com.soldara.xray.service.XrayImporter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;

/** Results import on Jira server. */
public class XrayImporterImpl extends XrayHttp implements XrayImporter {
    public XrayImporterImpl(String url, String username, String password) {
        super(url, username, password);
    }

    /** For XrayImporterCloudImpl. */
    XrayImporterImpl(String url, String token) {
        super(url, token);
    }

    public UploadResult uploadResults(Endpoint endpoint, Map<DataParameter, Content> data, Map<QueryParameter, String> query) {
        boolean multipart = endpoint.getInfoFieldMediaType() != null;
        List<String> keyValues = new ArrayList<>();
        for (Map.Entry<QueryParameter, String> e : query.entrySet()) {
            if (!multipart) {
                keyValues.add(e.getKey().getKey());
                keyValues.add(e.getValue());
            }
        }
        Content file = data.get(DataParameter.FILEPATH);
        HttpPost post = new HttpPost(url("/import/execution" + endpoint.getSuffix(), keyValues.toArray(new String[0])));
        // JSON results go as the body, XML results as part "file", multipart adds part "info"
        post.setEntity(multipart ? multipart(file, data.get(DataParameter.INFO))
                : endpoint.getResultsMediaType() == ContentType.APPLICATION_XML ? multipart(file, null)
                : new ByteArrayEntity(read(file), file.getContentType()));
        return new UploadResult(sendText(post));
    }
}
