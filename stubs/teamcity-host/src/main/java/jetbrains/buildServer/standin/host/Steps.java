/* Stand-in for TeamCity's build configuration: one saved build step per run type, kept in the data folder. */
package jetbrains.buildServer.standin.host;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/** Each step is a file "<order>-<type>.properties", so the steps keep the order they were first saved in. */
class Steps {
    private final File dir;
    private final Map<String, File> files = new LinkedHashMap<>();

    Steps(File dir) {
        this.dir = dir;
        dir.mkdirs();
        File[] found = dir.listFiles((d, name) -> name.matches("\\d+-.+\\.properties"));
        Arrays.sort(found);
        for (File file : found) {
            files.put(file.getName().replaceAll("^\\d+-|\\.properties$", ""), file);
        }
    }

    synchronized Map<String, Map<String, String>> all() throws IOException {
        Map<String, Map<String, String>> steps = new LinkedHashMap<>();
        for (String type : files.keySet()) {
            steps.put(type, get(type));
        }
        return steps;
    }

    synchronized Map<String, String> get(String type) throws IOException {
        Map<String, String> values = new LinkedHashMap<>();
        if (files.containsKey(type)) {
            Properties properties = new Properties();
            try (InputStream in = new FileInputStream(files.get(type))) {
                properties.load(in);
            }
            for (String key : properties.stringPropertyNames()) {
                values.put(key, properties.getProperty(key));
            }
        }
        return values;
    }

    synchronized void save(String type, Map<String, String> values) throws IOException {
        if (!files.containsKey(type)) {
            // Each step goes to a properties file of its own, unlike TeamCity, which keeps a build
            // configuration's steps in that configuration's XML settings file.
            files.put(type, new File(dir, String.format("%03d-%s.properties", files.size() + 1, type)));
        }
        Properties properties = new Properties();
        properties.putAll(values);
        try (OutputStream out = new FileOutputStream(files.get(type))) {
            properties.store(out, null);
        }
    }
}
