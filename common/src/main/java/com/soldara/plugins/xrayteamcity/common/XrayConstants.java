/*
 * Holds fixed strings shared across the plugin: a log prefix, admin tab labels, request paths, the
 * XML config file name and its tag names, build-step keys with their display text and
 * descriptions, and multipart and format parameter names.
 */
package com.soldara.plugins.xrayteamcity.common;

public class XrayConstants {

    /**
     * Ends with a space so a message can follow the tag directly without adding one.
     */
    public static final String LOG_TAG = "[XRAY] ";

    public static final String PLUGIN_NAME = "XrayTeamCity";

    public static final String ADMIN_TAB_TITLE = "Xray";

    /**
     * Lower-case keys that tell the two kinds of instance apart.
     */
    public static final String SERVER = "server";

    public static final String CLOUD = "cloud";

    /**
     * Each path begins with a slash and ends in .html, and all four share the /xray prefix.
     */
    public static final String SAVE_FORM_ADMIN_SETTINGS_ENDPOINT = "/xray/adminSettings.html";
    public static final String TEST_CONNECTION_ENDPOINT = "/xray/testConnection.html";
    public static final String ADD_INSTANCE_ENDPOINT = "/xray/addInstance.html";
    public static final String DELETE_INSTANCE_ENDPOINT = "/xray/deleteInstance.html";

    /**
     * Includes its leading slash, so joining it to a path that already ends in a separator gives a
     * double slash.
     */
    public static final String CONFIG_FILE_NAME = "/xray-config.xml";
    /**
     * Tag names for one instance entry in the config file; identifier and name are separate tags.
     */
    public static final String CONFIGURATIONS_INSTANCE_NAME_TAG_IDENTIFIER = "identifier";
    public static final String CONFIGURATIONS_INSTANCE_NAME_TAG_NAME = "name";
    public static final String CONFIGURATIONS_INSTANCE_URL_TAG_NAME = "url";
    public static final String CONFIGURATIONS_INSTANCE_USERNAME_TAG_NAME = "username";
    public static final String CONFIGURATIONS_INSTANCE_PASSWORD_TAG_NAME = "password";

    /**
     * The client credential pair has its own tag names, distinct from the username and password
     * tags above.
     */
    public static final String CONFIGURATIONS_INSTANCE_CLIENT_ID_TAG_NAME = "clientId";
    public static final String CONFIGURATIONS_INSTANCE_CLIENT_SECRET_TAG_NAME = "clientSecret";

    /**
     * Constant keys like this one differ from the DROPBOX_DISPLAY_NAME strings, which hold the
     * human-readable labels.
     */
    public static final String IMPORT_TASK = "XRAY_IMPORT_TASK";

    public static final String IMPORT_TASK_DROPBOX_DISPLAY_NAME = "Xray: Results Import Task";

    public static final String RESULTS_IMPORT_TASK_DESCRIPTION = "This plugin allows the usage of Xray Export and Import tasks";

    public static final String FILE_PATH_MULTIPART = "filePathMultipart";
    public static final String JSON_CONTENT_MULTIPART = "jsonContentMultipart";

    /**
     * Server and cloud format choices use separate parameter keys, so neither value overwrites the
     * other.
     */
    public static final String PARAMETER_SELECTED_SERVER_FORMAT = "xrayFormat";
    public static final String PARAMETER_SELECTED_CLOUD_FORMAT = "xrayFormatCloud";

    public static final String CUCUMBER_FEATURE_EXPORT_TASK = "CUCUMBER_FEATURE_EXPORT_TASK";
    public static final String CUCUMBER_FEATURE_EXPORT_TASK_DROPBOX_DISPLAY_NAME = "Xray: Cucumber Features Export Task";
    public static final String CUCUMBER_FEATURE_EXPORT_TASK_DESCRIPTION = "This Build Step can be used to export Cucumber Tests from Xray";
    public static final String CUCUMBER_FEATURE_IMPORT_TASK = "CUCUMBER_FEATURE_IMPORT_TASK";
    public static final String CUCUMBER_FEATURE_IMPORT_TASK_DROPBOX_DISPLAY_NAME = "Xray: Cucumber Features Import Task";
    public static final String CUCUMBER_FEATURE_IMPORT_TASK_DESCRIPTIONS = "This Build Step can be used to import existing Cucumber Tests into Xray Tests";
    /**
     * Fixed base address with no trailing slash.
     */
    public static final String CLOUD_URL = "https://xray.cloud.xpand-it.com";

    /**
     * The private constructor stops instantiation; the class only groups static fields.
     */
    private XrayConstants() {}
}
