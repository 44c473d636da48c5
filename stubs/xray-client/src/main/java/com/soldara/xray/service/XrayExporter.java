/* Replacement for the Xray Java client library, over real HTTP. */
package com.soldara.xray.service;

import java.io.InputStream;

public interface XrayExporter {
    /** The zip of the .feature files of the given keys ("K-1;K-2") and/or filter. */
    InputStream downloadFeatures(String keys, String filter, String fz);
}
