/*
 * Stand-in for the hosted backend service (sign-in under /auth/v1, rows under /rest/v1/jobs, RPC under
 * /rest/v1/rpc), which cannot be had here. It is a small HTTPS server on the localhost port that
 * src/main/assets/backend.json names and answers only the calls that Backend makes. Accounts come from
 * stubs/accounts.json and seed jobs from stubs/jobs.json; sessions, jobs and applications live in memory.
 * Its certificate is made with the JDK's keytool when it starts; trust() lets the phone stand-in and the
 * tests trust it as a phone trusts an installed certificate. -Dbackend.tokenSeconds=N sets how long access
 * tokens live (an hour unless set).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BackendStub {
    static final File CERTIFICATE = new File("target/backend-stub.p12");
    private static final String PASSWORD = "changeit";
    // Fixed width, so that timestamps sort as text.
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSxxx");

    /** Every row, whatever its status; the tests add and remove rows here directly. */
    final List<JSONObject> jobs = new ArrayList<>();
    /** Job id to (applicant id to message). */
    final Map<String, Map<String, String>> applications = new HashMap<>();
    private final Map<String, JSONObject> accounts = new HashMap<>();
    /** Access token to session, and refresh token to access token. */
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, String> refreshes = new HashMap<>();
    private final String key;
    private final long lifetime;
    private final HttpsServer server;

    private static final class Session {
        final JSONObject account;
        final String refresh;
        final long expires;

        Session(JSONObject account, String refresh, long expires) {
            this.account = account;
            this.refresh = refresh;
            this.expires = expires;
        }
    }

    /** A refusal, sent as {"msg": …} under /auth and {"message": …} under /rest. */
    private static final class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public static void main(String[] args) throws Exception {
        new BackendStub(Long.getLong("backend.tokenSeconds", 3600));
        System.out.println("Backend stand-in listening; stop it with Ctrl-C.");
    }

    BackendStub(long lifetime) throws Exception {
        this.lifetime = lifetime;
        JSONObject config = new JSONObject(read("src/main/assets/backend.json"));
        key = config.getString("publishableKey");
        JSONArray accountRows = new JSONArray(read("stubs/accounts.json"));
        for (int i = 0; i < accountRows.length(); i++) {
            JSONObject account = accountRows.getJSONObject(i);
            account.put("created_at", now().minusDays(account.getLong("created_days_ago")).format(TIME));
            accounts.put(account.getString("email"), account);
        }
        JSONArray jobRows = new JSONArray(read("stubs/jobs.json"));
        for (int i = 0; i < jobRows.length(); i++) jobs.add(jobRows.getJSONObject(i));
        // One certificate for each run of the JVM, made by the first stand-in that starts in it.
        if (CERTIFICATE.lastModified() < ManagementFactory.getRuntimeMXBean().getStartTime()) {
            Files.deleteIfExists(CERTIFICATE.toPath());
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-alias", "localhost", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "30",
                    "-dname", "CN=localhost", "-ext", "san=dns:localhost", "-storetype", "PKCS12",
                    "-keystore", CERTIFICATE.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                    .redirectErrorStream(true).start();
            String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (keytool.waitFor() != 0) throw new IOException("keytool failed: " + output);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(certificateStore(), PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(keys.getKeyManagers(), null, null);
        // The JDK's TLS builds its tables once, from the providers of that moment; Robolectric's
        // Conscrypt, put ahead of the JDK's own, cannot describe all of them, so it steps aside meanwhile.
        Provider first = Security.getProviders()[0];
        Security.removeProvider(first.getName());
        try {
            context.createSSLEngine();
        } finally {
            Security.insertProviderAt(first, 1);
        }
        server = HttpsServer.create(new InetSocketAddress("localhost", new URL(config.getString("url")).getPort()), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", this::handle);
        server.start();
    }

    void stop() {
        server.stop(0);
    }

    /** Makes HTTPS connections in this JVM trust the stand-in's certificate. */
    static void trust() throws Exception {
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("backend", certificateStore().getCertificate("localhost"));
        TrustManagerFactory factory = TrustManagerFactory.getInstance("PKIX");
        factory.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, factory.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    private static KeyStore certificateStore() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(CERTIFICATE)) {
            store.load(input, PASSWORD.toCharArray());
        }
        return store;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String reply = "";
        try {
            if (!key.equals(exchange.getRequestHeaders().getFirst("apikey"))) throw new Refusal(401, "Invalid API key");
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(parts[0], URLDecoder.decode(parts.length > 1 ? parts[1] : "", StandardCharsets.UTF_8));
            }
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            String bearer = exchange.getRequestHeaders().getFirst("Authorization");
            String token = bearer == null ? null : bearer.replaceFirst("^Bearer ", "");
            switch (exchange.getRequestMethod() + " " + path) {
                case "POST /auth/v1/token":
                    reply = token(query.get("grant_type"), body).toString();
                    break;
                case "POST /auth/v1/logout":
                    Session ended = sessions.remove(token);
                    if (ended != null) refreshes.remove(ended.refresh);
                    status = 204;
                    break;
                case "GET /rest/v1/jobs":
                    if (token != null) caller(token);
                    reply = list(query).toString();
                    break;
                case "POST /rest/v1/jobs":
                    reply = insert(caller(token), body, query.get("select")).toString();
                    status = 201;
                    break;
                case "POST /rest/v1/rpc/uppdrag_job_review_status":
                    reply = JSONObject.quote(reviewStatus(caller(token), body.optString("p_job")));
                    break;
                case "POST /rest/v1/rpc/uppdrag_apply_to_job":
                    apply(caller(token), body.optString("p_job_id"), body.optString("p_message"));
                    status = 204;
                    break;
                default:
                    throw new Refusal(404, "Not found");
            }
        } catch (Refusal refusal) {
            status = refusal.status;
            reply = "{\"" + (path.startsWith("/auth") ? "msg" : "message") + "\":" + JSONObject.quote(refusal.getMessage()) + "}";
        } catch (Exception error) {
            status = 400;
            reply = "{\"message\":" + JSONObject.quote(String.valueOf(error.getMessage())) + "}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    private JSONObject token(String grant, JSONObject body) throws Exception {
        JSONObject account;
        if ("password".equals(grant)) {
            account = accounts.get(body.optString("email"));
            if (account == null || !account.getString("password").equals(body.optString("password"))) {
                throw new Refusal(400, "Invalid login credentials");
            }
        } else if ("refresh_token".equals(grant)) {
            // A refresh token is used once: the session it belongs to ends and a new one begins.
            Session old = sessions.remove(refreshes.remove(body.optString("refresh_token")));
            if (old == null) throw new Refusal(400, "Invalid Refresh Token: Refresh Token Not Found");
            account = old.account;
        } else {
            throw new Refusal(400, "Unsupported grant type");
        }
        String access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
        long expires = System.currentTimeMillis() / 1000 + lifetime;
        sessions.put(access, new Session(account, refresh, expires));
        refreshes.put(refresh, access);
        JSONObject user = new JSONObject().put("id", account.getString("id"))
                .put("email", account.getString("email")).put("email_confirmed_at", account.get("email_confirmed_at"));
        return new JSONObject().put("access_token", access).put("refresh_token", refresh).put("token_type", "bearer")
                .put("expires_in", lifetime).put("expires_at", expires).put("user", user);
    }

    private JSONObject caller(String token) throws Refusal {
        Session session = token == null ? null : sessions.get(token);
        if (session == null || session.expires <= System.currentTimeMillis() / 1000) throw new Refusal(401, "JWT expired or invalid");
        return session.account;
    }

    /** Filters col=eq.value, then sorts by order=col.dir,…, pages by limit and offset and keeps the select columns. */
    private JSONArray list(Map<String, String> query) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject job : jobs) {
            boolean matches = true;
            for (Map.Entry<String, String> filter : query.entrySet()) {
                // Only filters written as eq. narrow the rows here; any other operator, such as
                // gt. or like., lets every row through, while the real REST interface applies
                // those operators.
                if (filter.getValue().startsWith("eq.") && !job.optString(filter.getKey()).equals(filter.getValue().substring(3))) matches = false;
            }
            if (matches) rows.add(job);
        }
        String order = query.get("order");
        if (order != null) rows.sort((a, b) -> {
            for (String term : order.split(",")) {
                String[] parts = term.split("\\.");
                // Columns compare as text, so numbers order by their digits (ascending, 900 comes
                // after 1500); the real REST interface orders by the column's type.
                int compared = a.optString(parts[0]).compareTo(b.optString(parts[0]));
                if (compared != 0) return parts.length > 1 && parts[1].equals("desc") ? -compared : compared;
            }
            return 0;
        });
        int offset = Math.min(Integer.parseInt(query.getOrDefault("offset", "0")), rows.size());
        int limit = Integer.parseInt(query.getOrDefault("limit", String.valueOf(rows.size())));
        JSONArray result = new JSONArray();
        for (JSONObject row : rows.subList(offset, Math.min(offset + limit, rows.size()))) result.put(select(row, query.get("select")));
        return result;
    }

    private static JSONObject select(JSONObject row, String columns) throws Exception {
        if (columns == null || columns.equals("*")) return row;
        JSONObject selected = new JSONObject();
        for (String column : columns.split(",")) selected.put(column, row.has(column) ? row.get(column) : JSONObject.NULL);
        return selected;
    }

    private JSONArray insert(JSONObject account, JSONObject job, String columns) throws Exception {
        String owner = account.getString("id");
        if (!owner.equals(job.optString("owner_id"))) throw new Refusal(403, "new row violates row-level security policy for table \"jobs\"");
        if (account.isNull("email_confirmed_at")) throw new Refusal(403, "Verified email required to post jobs");
        if (!job.has("id")) job.put("id", UUID.randomUUID().toString());
        if (find(job.getString("id")) != null) throw new Refusal(409, "duplicate key value violates unique constraint \"jobs_pkey\"");
        OffsetDateTime now = now();
        // Jobs from accounts younger than a week wait for review, and such accounts post at most three a day.
        boolean young = OffsetDateTime.parse(account.getString("created_at")).isAfter(now.minusDays(7));
        if (young) {
            int lastDay = 0;
            for (JSONObject other : jobs) {
                if (owner.equals(other.optString("owner_id"))
                        && OffsetDateTime.parse(other.getString("created_at")).isAfter(now.minusDays(1))) lastDay++;
            }
            if (lastDay >= 3) throw new Refusal(400, "New account limit: at most three jobs per 24 hours during the first week");
        }
        job.put("created_at", now.format(TIME)).put("applicant_count", 0).put("status", young ? "pending" : "open");
        jobs.add(job);
        return new JSONArray().put(select(job, columns));
    }

    private String reviewStatus(JSONObject account, String jobId) throws Exception {
        JSONObject job = find(jobId);
        if (job == null || !account.getString("id").equals(job.optString("owner_id"))) throw new Refusal(403, "Not the owner of this job");
        return job.getString("status");
    }

    private void apply(JSONObject account, String jobId, String message) throws Exception {
        String applicant = account.getString("id");
        if (account.isNull("email_confirmed_at")) throw new Refusal(403, "Verified email required to apply");
        JSONObject job = find(jobId);
        if (job == null || !"open".equals(job.optString("status"))) throw new Refusal(400, "The job is not open for applications");
        if (applicant.equals(job.optString("owner_id"))) throw new Refusal(400, "You cannot apply to your own job");
        Map<String, String> applied = applications.computeIfAbsent(jobId, ignored -> new LinkedHashMap<>());
        if (applied.containsKey(applicant)) throw new Refusal(409, "You have already applied to this job");
        if (job.optInt("applicant_count") >= 20) throw new Refusal(400, "The job has reached 20 applications");
        applied.put(applicant, message);
        job.put("applicant_count", job.optInt("applicant_count") + 1);
    }

    private JSONObject find(String id) {
        for (JSONObject job : jobs) if (job.optString("id").equals(id)) return job;
        return null;
    }

    private static OffsetDateTime now() {
        return OffsetDateTime.now(ZoneOffset.UTC);
    }

    private static String read(String file) throws IOException {
        return new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8);
    }
}
