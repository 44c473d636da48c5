/* Replacement for the Xray Java client library, over real HTTP. */
package com.soldara.xray.service.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.soldara.xray.exception.XrayClientCoreGenericException;
import com.soldara.xray.service.XrayClient;

import java.io.IOException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/** Authentication on Xray cloud with an API key. */
public class XrayCloudClientImpl extends XrayHttp implements XrayClient {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final String clientId;
    private final String clientSecret;

    public XrayCloudClientImpl(String url, String clientId, String clientSecret) {
        super(url, null);
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    /** A fresh token; the answer is a JSON string. */
    public String getNewToken() {
        HttpPost post = new HttpPost(url("/authenticate"));
        post.setEntity(new StringEntity(MAPPER.createObjectNode().put("client_id", clientId)
                .put("client_secret", clientSecret).toString(), ContentType.APPLICATION_JSON));
        String answer = sendText(post);
        try {
            return MAPPER.readValue(answer, String.class);
        } catch (IOException e) {
            throw new XrayClientCoreGenericException("Unexpected token answer: " + answer, e);
        }
    }

    public boolean testConnection() {
        try {
            getNewToken();
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
