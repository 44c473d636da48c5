/* Replacement for the Xray Java client library, over real HTTP. */
package com.soldara.xray.model;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.entity.ContentType;

/** Content read from a file on disk. */
public class FilePath implements Content {
    private final String path;
    private final ContentType contentType;

    public FilePath(String path, ContentType contentType) {
        this.path = path;
        this.contentType = contentType;
    }

    public String getName() {
        return new File(path).getName();
    }

    public ContentType getContentType() {
        return contentType;
    }

    public InputStream getStream() throws IOException {
        return new FileInputStream(path);
    }
}
