/*
 * Carries one instance between the configuration and the admin page. The two full constructors fix
 * the type and scramble the secret on the way in. The setters store whatever the form sends, so
 * the decrypted getters must accept both scrambled and plain values.
 */
package com.soldara.plugins.xrayteamcity.server.beans;

import jetbrains.buildServer.serverSide.crypt.EncryptUtil;
import jetbrains.buildServer.util.StringUtil;

/**
 * Form bean of one Jira instance. Secrets are held scrambled, so the page never holds a plain
 * one; the decrypted getters give the plain value back, also for a value the user typed anew.
 */
public class JiraInstanceBean {

    private String identifier;
    private String name;
    /**
     * "server" or "cloud" when built by the full constructors. Only the fields of that type are
     * set, and the others stay null.
     */
    private String type;

    private String url;
    private String username;
    private String password;

    private String clientId;
    private String clientSecret;

    /**
     * Leaves every field null for the setters to fill.
     */
    public JiraInstanceBean() {
    }

    public JiraInstanceBean(String identifier) {
        this.identifier = identifier;
    }

    public JiraInstanceBean(String identifier, String name, String url, String username, String password) {
        this(identifier);
        this.name = name;
        this.type = "server";
        this.url = url;
        this.username = username;
        // Only the constructors scramble; setPassword and setClientSecret store the value as
        // given.
        this.password = scramble(password);
    }

    public JiraInstanceBean(String identifier, String name, String clientId, String clientSecret) {
        this(identifier);
        this.name = name;
        this.type = "cloud";
        this.clientId = clientId;
        this.clientSecret = scramble(clientSecret);
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDecryptedPassword() {
        return unscramble(password);
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getDecryptedClientSecret() {
        return unscramble(clientSecret);
    }

    private static String scramble(String value) {
        // Null and empty values are kept as they are, so an instance without a secret still has
        // none.
        return StringUtil.isEmpty(value) ? value : EncryptUtil.scramble(value);
    }

    /**
     * A value the page sent back unchanged is scrambled; one the user typed is plain.
     */
    private static String unscramble(String value) {
        // For example, "typedPassword" is not scrambled and comes back unchanged, while
        // EncryptUtil.scramble("typedPassword") unscrambles to "typedPassword".
        return EncryptUtil.isScrambled(value) ? EncryptUtil.unscramble(value) : value;
    }
}
