/* Replacement for the Xray Java client library, over real HTTP. */
package com.soldara.xray.service;

import com.soldara.xray.model.FileStream;
import com.soldara.xray.model.UploadResult;

public interface XrayTestImporter {
    UploadResult importFeatures(String projectKey, FileStream file);
}
