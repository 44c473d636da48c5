// Stand-in for the Xray REST API (Jira Server with Xray, and Xray cloud) on 127.0.0.1, for runs and
// tests: Test Executions and Tests live in memory, uploaded files under the data folder.
package com.soldara.xray.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class XrayStandInServer {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final List<String> FORMATS = Arrays.asList("", "/cucumber", "/behave", "/junit", "/testng", "/nunit", "/robot");

    private final HttpServer http;
    private final File dataDir;
    private final String user, password, clientId, clientSecret;
    private final Set<String> tokens = new HashSet<>();
    private final Map<String, Integer> counters = new HashMap<>();         // project -> last issue number
    private final Map<String, Integer> executions = new HashMap<>();       // execution key -> issue id
    private final Map<String, byte[]> tests = new LinkedHashMap<>();       // test key -> feature
    private int lastId;

    private XrayStandInServer(int port, File dataDir, String user, String password, String clientId, String clientSecret) throws IOException {
        this.dataDir = dataDir;
        this.user = user;
        this.password = password;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static XrayStandInServer start(int port, File dataDir, String user, String password, String clientId, String clientSecret) throws IOException {
        return new XrayStandInServer(port, dataDir, user, password, clientId, clientSecret);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        XrayStandInServer server = start(Integer.getInteger("xray.port", 8090), new File(System.getProperty("xray.data", "xray-data")),
                System.getProperty("xray.user", "admin"), System.getProperty("xray.password", "admin"),
                System.getProperty("xray.clientId", "client"), System.getProperty("xray.clientSecret", "secret"));
        System.out.println("Xray stand-in listening on http://127.0.0.1:" + server.getPort());
    }

    /** A non-2xx answer with its status. */
    private static class Failure extends RuntimeException {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String type = "application/json";
        byte[] body;
        try {
            Object answer = answer(ex);
            if (answer instanceof byte[]) {
                type = "application/zip";
                body = (byte[]) answer;
            } else body = JSON.writeValueAsBytes(answer);
        } catch (Exception e) {
            code = e instanceof Failure ? ((Failure) e).code : 400;
            body = JSON.writeValueAsBytes(Collections.singletonMap("error", String.valueOf(e.getMessage())));
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private Object answer(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        boolean cloud = path.startsWith("/api/v1/");
        String op = cloud ? path.substring(7) : path.startsWith("/rest/raven/1.0/") ? path.substring(15)
                : path.equals("/rest/api/2/myself") ? "myself" : "";
        String format = op.startsWith("/import/execution") ? op.substring(17) : null;
        if (format != null && format.endsWith("/multipart")) format = format.substring(0, format.length() - 10);
        boolean get = op.equals("myself") || op.equals(cloud ? "/export/cucumber" : "/export/test");
        if (!get && !FORMATS.contains(format) && !op.equals("/import/feature") && !(cloud && op.equals("/authenticate")))
            throw new Failure(404, "Not found: " + path);
        if (!ex.getRequestMethod().equals(get ? "GET" : "POST")) throw new Failure(405, "Method not allowed: " + ex.getRequestMethod());

        if (op.equals("/authenticate")) {
            JsonNode keys = JSON.readTree(ex.getRequestBody());
            if (!clientId.equals(keys.path("client_id").asText()) || !clientSecret.equals(keys.path("client_secret").asText()))
                throw new Failure(401, "Invalid client credentials");
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            return token;
        }
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        boolean ok = cloud ? auth.startsWith("Bearer ") && tokens.contains(auth.substring(7))
                : auth.equals("Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        if (!ok) throw new Failure(401, "Invalid credentials");

        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        // Answers only the user name; real Jira returns a full user record from this path.
        if (op.equals("myself")) return Collections.singletonMap("name", user);
        if (get) return export(query);
        if (format == null) return importFeatures(ex, query);
        return importExecution(ex, query, format, cloud);
    }

    /**
     * The results are stored as uploaded, and only the Test Execution key is created or checked,
     * unlike Xray, which reads the results and records Tests and Test Runs from them.
     */
    private Object importExecution(HttpExchange ex, Map<String, String> query, String format, boolean cloud) throws Exception {
        Map<String, List<FileItem>> parts = parts(ex);
        FileItem file = part(parts, "file"), info = part(parts, "info");
        byte[] results = parts == null ? IOUtils.toByteArray(ex.getRequestBody()) : file == null ? null : file.get();
        String name = file != null && file.getName() != null ? file.getName() : "results";
        if (results == null) throw new Failure(400, "No results file given");
        JsonNode xrayJson = format.isEmpty() ? JSON.readTree(results) : null;
        String project = query.get("projectKey");
        if (project == null && info != null) project = text(JSON.readTree(info.get()).at("/fields/project/key"));
        if (project == null && xrayJson != null) project = text(xrayJson.at("/info/project"));
        String key = query.get("testExecKey");
        if (key == null && xrayJson != null) key = text(xrayJson.path("testExecutionKey"));
        if (key == null) {
            if (project == null) throw new Failure(400, "No project given");
            key = newKey(project);
            executions.put(key, ++lastId);
        } else if (!executions.containsKey(key)) throw new Failure(400, "Unknown Test Execution key: " + key);

        File dir = new File(dataDir, key);
        save(dir, name, results);
        if (info != null) save(dir, info.getName() != null ? info.getName() : "info", info.get());
        Map<String, Object> issue = issue(executions.get(key), key);
        return cloud ? issue : Collections.singletonMap("testExecIssue", issue);
    }

    private Object importFeatures(HttpExchange ex, Map<String, String> query) throws Exception {
        String project = query.get("projectKey");
        if (project == null) throw new Failure(400, "No project given");
        FileItem file = part(parts(ex), "file");
        if (file == null) throw new Failure(400, "No feature file given");
        byte[] data = file.get();
        List<byte[]> features = new ArrayList<>();
        if (data.length > 1 && data[0] == 'P' && data[1] == 'K') {
            ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data));
            for (ZipEntry e; (e = zip.getNextEntry()) != null; )
                if (!e.isDirectory() && e.getName().endsWith(".feature")) features.add(IOUtils.toByteArray(zip));
        } else features.add(data);
        List<Object> created = new ArrayList<>();
        // Each feature file becomes one new Test with a fresh key, even when the same file is sent
        // again, unlike Xray, which makes a Test per scenario and updates Tests it already has.
        for (byte[] feature : features) {
            String key = newKey(project);
            tests.put(key, feature);
            FileUtils.writeByteArrayToFile(new File(dataDir, "features/" + key + ".feature"), feature);
            created.add(issue(++lastId, key));
        }
        return created;
    }

    private byte[] export(Map<String, String> query) throws IOException {
        Set<String> keys = new LinkedHashSet<>();
        String filter = query.get("filter");
        // Any non-blank filter selects every stored Test whatever its value, unlike Xray, where
        // the filter names a saved Jira filter that picks the Tests.
        if (filter != null && !filter.trim().isEmpty()) keys.addAll(tests.keySet());
        for (String key : query.getOrDefault("keys", "").split("[;,]")) {
            if (key.trim().isEmpty()) continue;
            if (!tests.containsKey(key.trim())) throw new Failure(400, "Unknown Test key: " + key.trim());
            keys.add(key.trim());
        }
        if (keys.isEmpty()) throw new Failure(400, "No tests selected");
        // The fz parameter is ignored and the answer is always a zip, unlike Xray server, which
        // sends a single feature as plain text unless fz asks for a zip.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (String key : keys) {
                zip.putNextEntry(new ZipEntry(key + ".feature"));
                zip.write(tests.get(key));
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    private String newKey(String project) {
        return project + "-" + counters.merge(project, 1, Integer::sum);
    }

    private Map<String, Object> issue(int id, String key) {
        Map<String, Object> issue = new LinkedHashMap<>();
        issue.put("id", String.valueOf(id));
        issue.put("key", key);
        issue.put("self", "http://127.0.0.1:" + getPort() + "/rest/api/2/issue/" + id);
        return issue;
    }

    /** Keeps an uploaded file as <dir>/<n>-<name>. */
    private static void save(File dir, String name, byte[] data) throws IOException {
        dir.mkdirs();
        FileUtils.writeByteArrayToFile(new File(dir, (dir.list().length + 1) + "-" + FilenameUtils.getName(name)), data);
    }

    private static FileItem part(Map<String, List<FileItem>> parts, String name) {
        List<FileItem> items = parts == null ? null : parts.get(name);
        return items == null ? null : items.get(0);
    }

    private static String text(JsonNode node) {
        return node.isTextual() && !node.asText().isEmpty() ? node.asText() : null;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            if (!value.isEmpty()) query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), value);
        }
        return query;
    }

    /** The parts of a multipart body, or null for any other body. */
    private static Map<String, List<FileItem>> parts(HttpExchange ex) throws FileUploadException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("multipart/")) return null;
        return new FileUpload(new DiskFileItemFactory(Integer.MAX_VALUE, null)).parseParameterMap(new RequestContext() {
            public String getCharacterEncoding() { return "UTF-8"; }
            public String getContentType() { return type; }
            public int getContentLength() { return -1; }
            public InputStream getInputStream() { return ex.getRequestBody(); }
        });
    }
}
