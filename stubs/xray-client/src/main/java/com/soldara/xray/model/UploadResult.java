/* Replacement for the Xray Java client library, over real HTTP. */
package com.soldara.xray.model;

/** The answer body of an import request. */
public class UploadResult {
    private final String message;

    public UploadResult(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
