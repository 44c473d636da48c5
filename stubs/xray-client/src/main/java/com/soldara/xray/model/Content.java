/* Replacement for the Xray Java client library, over real HTTP. */
package com.soldara.xray.model;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.entity.ContentType;

/** A file to send: its name, media type and bytes. */
public interface Content {
    String getName();

    ContentType getContentType();

    InputStream getStream() throws IOException;
}
