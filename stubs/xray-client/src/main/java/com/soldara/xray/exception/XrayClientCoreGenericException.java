/* Replacement for the Xray Java client library, over real HTTP. */
package com.soldara.xray.exception;

/** A failed Xray request: non-2xx answer (status and server message) or I/O error. */
public class XrayClientCoreGenericException extends RuntimeException {
    public XrayClientCoreGenericException(String message, Throwable cause) {
        super(message, cause);
    }
}
