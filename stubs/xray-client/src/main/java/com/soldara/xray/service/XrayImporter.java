/* Replacement for the Xray Java client library, over real HTTP. */
package com.soldara.xray.service;

import com.soldara.xray.model.Content;
import com.soldara.xray.model.DataParameter;
import com.soldara.xray.model.Endpoint;
import com.soldara.xray.model.QueryParameter;
import com.soldara.xray.model.UploadResult;

import java.util.Map;

public interface XrayImporter {
    UploadResult uploadResults(Endpoint endpoint, Map<DataParameter, Content> data, Map<QueryParameter, String> query);
}
