package com.soldara.plugins.xrayteamcity.agent.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

public class JsonUtils {

    private JsonUtils() {
    }

    /**
     * Writes the JSON into "name.json" in the folder, replacing any earlier file, and answers its
     * absolute path.
     */
    public static String createJsonFile(String directory, String name, String json) throws IOException {
        File file = new File(directory, name + ".json");
        FileUtils.writeStringToFile(file, json, StandardCharsets.UTF_8);
        return file.getAbsolutePath();
    }
}
