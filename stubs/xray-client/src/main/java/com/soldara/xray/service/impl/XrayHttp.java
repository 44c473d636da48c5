/* Replacement for the Xray Java client library, over real HTTP. */
package com.soldara.xray.service.impl;

import com.soldara.xray.exception.XrayClientCoreGenericException;
import com.soldara.xray.model.Content;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/** HTTP shared by the server (Basic auth) and cloud (Bearer token) implementations. */
abstract class XrayHttp {
    final boolean cloud;
    final String base;
    /** base plus the Xray REST prefix */
    final String api;
    private final String auth;

    /** Jira server with Xray. */
    XrayHttp(String url, String username, String password) {
        cloud = false;
        base = url.replaceAll("/+$", "");
        api = base + "/rest/raven/1.0";
        auth = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /** Xray cloud; the setting xray.cloud.url replaces the given address. A null token sends no header. */
    XrayHttp(String url, String token) {
        cloud = true;
        base = System.getProperty("xray.cloud.url", url).replaceAll("/+$", "");
        api = base + "/api/v1";
        auth = token == null ? null : "Bearer " + token;
    }

    /** api + path, with the non-blank ones of the key/value pairs as query. */
    String url(String path, String... keyValues) {
        List<NameValuePair> query = new ArrayList<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            if (keyValues[i + 1] != null && !keyValues[i + 1].trim().isEmpty()) {
                query.add(new BasicNameValuePair(keyValues[i], keyValues[i + 1]));
            }
        }
        return api + path + (query.isEmpty() ? "" : "?" + URLEncodedUtils.format(query, StandardCharsets.UTF_8));
    }

    /** Sends the request and answers the body; a non-2xx answer or I/O error throws. */
    byte[] send(HttpRequestBase request) {
        if (auth != null) {
            request.setHeader(HttpHeaders.AUTHORIZATION, auth);
        }
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(request)) {
            int status = response.getStatusLine().getStatusCode();
            byte[] body = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
            if (status / 100 != 2) {
                throw new XrayClientCoreGenericException("HTTP " + status + ": " + new String(body, StandardCharsets.UTF_8), null);
            }
            return body;
        } catch (IOException e) {
            throw new XrayClientCoreGenericException(request.getMethod() + " " + request.getURI() + " failed: " + e, e);
        }
    }

    String sendText(HttpRequestBase request) {
        return new String(send(request), StandardCharsets.UTF_8);
    }

    /** The content's bytes; the stream is closed. */
    static byte[] read(Content content) {
        try {
            return EntityUtils.toByteArray(new InputStreamEntity(content.getStream()));
        } catch (IOException e) {
            throw new XrayClientCoreGenericException("Cannot read " + content.getName() + ": " + e, e);
        }
    }

    /** Multipart body with part "file" and, when given, part "info". */
    static HttpEntity multipart(Content file, Content info) {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create()
                .addPart("file", new ByteArrayBody(read(file), file.getContentType(), file.getName()));
        if (info != null) {
            builder.addPart("info", new ByteArrayBody(read(info), info.getContentType(), info.getName()));
        }
        return builder.build();
    }
}
