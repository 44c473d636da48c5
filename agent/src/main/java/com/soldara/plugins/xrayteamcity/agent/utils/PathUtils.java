package com.soldara.plugins.xrayteamcity.agent.utils;

import java.io.File;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class PathUtils {

    private PathUtils() {
    }

    /**
     * Turns a path typed by the user into a relative path with the system's separators, so callers
     * can append it after a separator; null or blank gives "".
     */
    public static String normalizePath(String path) {
        if (StringUtils.isBlank(path)) {
            return "";
        }
        return StringUtils.stripStart(FilenameUtils.separatorsToSystem(path.trim()), File.separator);
    }
}
