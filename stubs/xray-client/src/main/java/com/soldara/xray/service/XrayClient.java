/* Replacement for the Xray Java client library, over real HTTP. */
package com.soldara.xray.service;

public interface XrayClient {
    boolean testConnection();
}
