/* Replacement for the Xray Java client library, over real HTTP. */
package com.soldara.xray.model;

import java.io.InputStream;

import org.apache.http.entity.ContentType;

/** Content taken from an open stream, sent under the given file name. */
public class FileStream implements Content {
    private final String fileName;
    private final InputStream stream;
    private final ContentType contentType;

    public FileStream(String fileName, InputStream stream, ContentType contentType) {
        this.fileName = fileName;
        this.stream = stream;
        this.contentType = contentType;
    }

    public String getName() {
        return fileName;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public InputStream getStream() {
        return stream;
    }
}
