/*
 * Checks path normalization on null, blank, padded, slash-led and backslash inputs. Also checks
 * the archive builder's filtering by extension and age and its empty results, reading each
 * archive's entry names back from the stream zip returns.
 */
package com.soldara.plugins.xrayteamcity.agent.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jetbrains.buildServer.agent.BuildProgressLogger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PathAndZipUtilsTest {

    /**
     * Discards all output, since these checks look only at return values.
     */
    private static final BuildProgressLogger LOGGER = new BuildProgressLogger() {
        public void progressMessage(String message) {
        }

        public void activityStarted(String name, String type) {
        }

        public void activityFinished(String name, String type) {
        }
    };

    @TempDir
    File dir;

    @Test
    void normalizePathGivesARelativePathWithSystemSeparators() {
        String sep = File.separator;
        assertEquals("", PathUtils.normalizePath(null));
        assertEquals("", PathUtils.normalizePath("  "));
        // Spaces are trimmed and the leading slash is dropped, leaving a relative path.
        assertEquals("a" + sep + "b" + sep + "*.xml", PathUtils.normalizePath(" /a/b/*.xml "));
        // Backslashes become the system separator, so the expected value matches on any platform.
        assertEquals("a" + sep + "b", PathUtils.normalizePath("a\\b"));
    }

    @Test
    void zipTakesOnlyFeatureFilesModifiedInTheLastHours() throws IOException {
        File features = new File(dir, "features");
        FileUtils.writeStringToFile(new File(features, "new.feature"), "Feature: new", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(features, "notes.txt"), "notes", StandardCharsets.UTF_8);
        File old = new File(features, "sub/old.feature");
        FileUtils.writeStringToFile(old, "Feature: old", StandardCharsets.UTF_8);
        // Aged 3 hours: it falls outside a 2-hour window, and it is kept when no hours are given.
        old.setLastModified(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(3));

        // Archives go to dir, the parent of features, so they are never part of the scanned tree.
        assertEquals(Arrays.asList("new.feature"), entries(ZipUtils.zip(LOGGER, features.getPath(), dir.getPath(), "recent", "2")));
        // The nested file is named with '/' on every platform.
        assertEquals(Arrays.asList("new.feature", "sub/old.feature"),
                entries(ZipUtils.zip(LOGGER, features.getPath(), dir.getPath(), "all", "")));
        old.delete();
        new File(features, "new.feature").setLastModified(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(3));
        // With the only feature now 3 hours old, a 1-hour window leaves nothing, and zip answers
        // empty before writing any archive.
        assertFalse(ZipUtils.zip(LOGGER, features.getPath(), dir.getPath(), "none", "1").isPresent());
        // A folder that does not exist also answers empty.
        assertFalse(ZipUtils.zip(LOGGER, new File(dir, "missing").getPath(), dir.getPath(), "none", "").isPresent());
    }

    /**
     * Reads through and closes the returned stream. Names are sorted because the order of the file
     * listing is not fixed.
     */
    private static List<String> entries(Optional<Pair<String, FileInputStream>> zip) throws IOException {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(zip.get().getRight())) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                names.add(entry.getName());
            }
        }
        names.sort(null);
        return names;
    }
}
