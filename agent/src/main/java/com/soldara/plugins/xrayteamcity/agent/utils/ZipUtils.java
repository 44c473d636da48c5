/*
 * Packs the .feature files of a folder tree into an archive, optionally keeping only recently
 * changed ones, and writes the entries of a received archive back to disk. zip hands back a stream
 * on the archive it wrote, and the caller must close that stream. unzip reads the stream it is
 * given to its end and closes it.
 */
package com.soldara.plugins.xrayteamcity.agent.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import jetbrains.buildServer.agent.BuildProgressLogger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class ZipUtils {

    private static final String FEATURE_EXTENSION = "feature";

    private ZipUtils() {
    }

    /**
     * Zips the .feature files under the folder, only those modified in the last "modified" hours
     * when that is given, into "name.zip" in the output folder. Answers the archive's file name
     * with an open stream on it, or empty after logging why.
     */
    public static Optional<Pair<String, FileInputStream>> zip(BuildProgressLogger logger, String directory, String outputDirectory,
                                                             String name, String modified) throws IOException {
        File folder = new File(directory);
        if (!folder.isDirectory()) {
            logger.progressMessage("Folder not found: " + directory);
            return Optional.empty();
        }

        // With no hours given the cut-off is 0, so no file is dropped. With "2" the cut-off is now
        // minus 7,200,000 ms, so a file changed 3 hours ago falls below it. A value that is not an
        // integer throws NumberFormatException.
        long since = StringUtils.isBlank(modified) ? 0
                : System.currentTimeMillis() - TimeUnit.HOURS.toMillis(Integer.parseInt(modified.trim()));
        // Subfolders are searched too, and the extension filter keeps only files ending in
        // .feature.
        Collection<File> features = FileUtils.listFiles(folder, new String[]{FEATURE_EXTENSION}, true);
        features.removeIf(file -> file.lastModified() < since);
        if (features.isEmpty()) {
            logger.progressMessage("No feature files found in " + directory);
            return Optional.empty();
        }

        String zipName = name + ".zip";
        File zipFile = new File(outputDirectory, zipName);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (File feature : features) {
                // Entry names are relative to the folder and always use '/', so sub\old.feature on
                // Windows becomes sub/old.feature.
                String entry = folder.toPath().relativize(feature.toPath()).toString().replace(File.separatorChar, '/');
                logger.progressMessage("Adding " + entry);
                zip.putNextEntry(new ZipEntry(entry));
                FileUtils.copyFile(feature, zip);
                zip.closeEntry();
            }
        }
        // The try above has already finished and closed the archive before it is reopened here for
        // reading.
        return Optional.of(Pair.of(zipName, new FileInputStream(zipFile)));
    }

    /**
     * Writes every entry of the zip stream under the target folder.
     */
    public static void unzip(BuildProgressLogger logger, InputStream inputStream, String targetDirectory) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(inputStream)) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                File file = new File(targetDirectory, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parent folders are made for every file entry, because an archive need not list
                // directory entries before the files inside them.
                file.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    // Copies only the current entry: the zip stream reports end of data at the end
                    // of each entry, and getNextEntry then moves on to the next one.
                    IOUtils.copy(zip, out);
                }
                logger.progressMessage("Extracted " + file.getPath());
            }
        }
    }
}
