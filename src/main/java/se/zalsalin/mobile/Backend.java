/*
 * Connects the app to a remote backend over HTTPS. It reads the server URL and publishable key
 * from a bundled asset, signs users in with email and password, and lists, posts and applies to
 * open jobs through REST and RPC endpoints. The signed-in session is kept in memory and also
 * stored with AES-GCM under a key held in the Android keystore, so it survives restarts. Every
 * authenticated call goes through accessToken, which refreshes the session when it is within a
 * minute of expiry and drops it when the refresh token is rejected. All traffic passes through
 * request, which turns any reply outside the 2xx range into ApiError.
 */
package se.zalsalin.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class Backend {
    private static final String SESSION = "session";
    private static final String KEY_ALIAS = "zalsalin_session";
    private static final String JOB_FIELDS = "id,title,description,category,city,offered_price_sek,applicant_count,owner_id,created_at,preferred_timing,preferred_date";

    private final String base;
    private final String key;
    private final SharedPreferences preferences;
    private JSONObject session;

    Backend(Context context) throws Exception {
        try (InputStream input = context.getAssets().open("backend.json")) {
            JSONObject config = new JSONObject(read(input));
            base = config.getString("url");
            key = config.getString("publishableKey");
        }
        // Construction fails unless the URL uses https and the key has the publishable prefix, so
        // a bad asset is caught before any request is sent.
        if (!"https".equals(new URL(base).getProtocol()) || !key.startsWith("sb_publishable_")) {
            throw new IOException("Ogiltig serverkonfiguration.");
        }
        preferences = context.getSharedPreferences("account", Context.MODE_PRIVATE);
        // A stored session that cannot be decrypted or parsed comes back as null here rather than
        // as an exception.
        session = loadSession();
    }

    /**
     * Returns null when signed out; otherwise accessToken may refresh or clear the session first,
     * which is why session is checked again afterwards.
     */
    JSONObject currentUser() throws Exception {
        if (session == null) {
            return null;
        }
        accessToken();
        return session == null ? null : session.optJSONObject("user");
    }

    JSONObject signIn(String email, String password) throws Exception {
        JSONObject body = new JSONObject().put("email", email).put("password", password);
        // updateSession throws if the reply lacks either token or the user, so a malformed reply
        // leaves the previous session untouched.
        JSONObject response = new JSONObject(request("POST", "/auth/v1/token?grant_type=password", body, null, false));
        updateSession(response);
        return session.getJSONObject("user");
    }

    void signOut() {
        // The token is captured before clearSession nulls the field; logout errors are swallowed
        // so the local sign-out always completes.
        String token = session == null ? null : session.optString("access_token", null);
        clearSession();
        if (token != null) {
            try { request("POST", "/auth/v1/logout?scope=local", null, token, false); } catch (Exception ignored) {}
        }
    }

    JSONArray listJobs(int offset) throws Exception {
        // Pages hold 50 rows; ordering by id after created_at keeps the order stable when
        // timestamps tie, so offset 50 continues exactly where offset 0 ended. A null token sends
        // the request with only the apikey header.
        String path = "/rest/v1/jobs?select=" + JOB_FIELDS
                + "&status=eq.open&order=created_at.desc,id.desc&limit=50&offset=" + offset;
        return new JSONArray(request("GET", path, null, accessToken(), false));
    }

    JSONObject postJob(JSONObject job) throws Exception {
        String token = requireAccount();
        // The owner is always taken from the session user, overwriting any owner_id already in the
        // caller's object, which is modified in place.
        job.put("owner_id", session.getJSONObject("user").getString("id"));
        // returnRows asks the server to echo the inserted row, and select=id trims it, so the
        // returned object holds only the new id.
        JSONArray created = new JSONArray(request("POST", "/rest/v1/jobs?select=id", job, token, true));
        return created.getJSONObject(0);
    }

    String reviewStatus(String jobId) throws Exception {
        JSONObject body = new JSONObject().put("p_job", jobId);
        String response = request("POST", "/rest/v1/rpc/uppdrag_job_review_status", body, requireAccount(), false);
        // The RPC answers with a bare JSON value; wrapping it in an array lets it be parsed.
        return new JSONArray("[" + response + "]").optString(0, "");
    }

    void apply(String jobId, String message) throws Exception {
        JSONObject body = new JSONObject().put("p_job_id", jobId).put("p_message", message);
        request("POST", "/rest/v1/rpc/uppdrag_apply_to_job", body, requireAccount(), false);
    }

    /**
     * Demands a token and a user whose email_confirmed_at is non-null, so an unverified account is
     * refused before any server call.
     */
    private String requireAccount() throws Exception {
        String token = accessToken();
        JSONObject user = session == null ? null : session.optJSONObject("user");
        if (token == null || user == null || user.isNull("email_confirmed_at")) {
            throw new IOException("Logga in med en verifierad e-postadress.");
        }
        return token;
    }

    private String accessToken() throws Exception {
        if (session == null) {
            return null;
        }
        long now = System.currentTimeMillis() / 1000;
        // With a 60-second margin, expires_at 1000 and now 940 already triggers a refresh, so the
        // token cannot lapse mid-request; a missing expires_at reads as 0 and always refreshes.
        if (session.optLong("expires_at") <= now + 60) {
            try {
                JSONObject body = new JSONObject().put("refresh_token", session.getString("refresh_token"));
                JSONObject refreshed = new JSONObject(
                        request("POST", "/auth/v1/token?grant_type=refresh_token", body, null, false));
                updateSession(refreshed);
            } catch (ApiError error) {
                // 400, 401 and 403 mean the refresh token was refused, so the session is discarded
                // and callers see a signed-out state. Other statuses, and network failures that
                // are not ApiError, propagate and keep the session for a later retry.
                if (error.status != 400 && error.status != 401 && error.status != 403) {
                    throw error;
                }
                clearSession();
                return null;
            }
        }
        return session.getString("access_token");
    }

    private String request(String method, String path, JSONObject body, String token, boolean returnRows)
            throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(base + path).openConnection();
        try {
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(18000);
            // Redirects are not followed, so a 3xx reply is reported as an ApiError instead.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod(method);
            connection.setRequestProperty("apikey", key);
            connection.setRequestProperty("Accept", "application/json");
            if (token != null) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (returnRows) {
                connection.setRequestProperty("Prefer", "return=representation");
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                // getErrorStream can be null when the reply has no body, in which case ApiError
                // gets an empty string.
                try (InputStream error = connection.getErrorStream()) {
                    throw new ApiError(status, error == null ? "" : read(error));
                }
            }
            try (InputStream input = connection.getInputStream()) {
                return read(input);
            }
        } finally {
            connection.disconnect();
        }
    }

    private void updateSession(JSONObject value) throws Exception {
        // These getters only validate: each throws if its field is missing, before anything is
        // written.
        value.getString("access_token");
        value.getString("refresh_token");
        value.getJSONObject("user");
        // When the server sends only a relative lifetime, an absolute expiry is derived:
        // expires_in 3600 at now 1000 gives expires_at 4600.
        if (value.optLong("expires_at") == 0) {
            value.put("expires_at", System.currentTimeMillis() / 1000 + value.getLong("expires_in"));
        }
        JSONObject encrypted = new JSONObject();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Without explicit parameters the cipher picks its own IV, which is saved next to the
        // ciphertext so loadSession can decrypt.
        cipher.init(Cipher.ENCRYPT_MODE, sessionKey());
        encrypted.put("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP));
        encrypted.put("data", Base64.encodeToString(
                cipher.doFinal(value.toString().getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP));
        // commit writes synchronously and its result is checked, so the in-memory session only
        // changes once the encrypted copy is stored.
        if (!preferences.edit().putString(SESSION, encrypted.toString()).commit()) {
            throw new IOException("Inloggningen kunde inte sparas på telefonen.");
        }
        session = value;
    }

    private JSONObject loadSession() {
        String stored = preferences.getString(SESSION, null);
        if (stored == null) {
            return null;
        }
        try {
            JSONObject encrypted = new JSONObject(stored);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The saved IV is used with a 128-bit tag; tampered data, a wrong IV or a lost key
            // makes doFinal throw.
            cipher.init(Cipher.DECRYPT_MODE, sessionKey(), new GCMParameterSpec(128,
                    Base64.decode(encrypted.getString("iv"), Base64.NO_WRAP)));
            byte[] plain = cipher.doFinal(Base64.decode(encrypted.getString("data"), Base64.NO_WRAP));
            return new JSONObject(new String(plain, StandardCharsets.UTF_8));
        } catch (Exception error) {
            // On any failure the stored blob is deleted, so the next launch starts signed out
            // instead of failing again.
            preferences.edit().remove(SESSION).apply();
            return null;
        }
    }

    private void clearSession() {
        // The in-memory session is dropped first, so this object reads as signed out whatever the
        // storage write does.
        session = null;
        preferences.edit().remove(SESSION).commit();
    }

    /**
     * The key is created in the Android keystore on first use and looked up by alias afterwards,
     * so sessions stored earlier stay decryptable.
     */
    private SecretKey sessionKey() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(KEY_ALIAS)) {
            return (SecretKey) store.getKey(KEY_ALIAS, null);
        }
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    /**
     * Reads to end of stream and decodes the whole payload as UTF-8; closing the stream is left to
     * the caller.
     */
    static String read(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int length;
        while ((length = input.read(buffer)) != -1) {
            output.write(buffer, 0, length);
        }
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Keeps the HTTP status so accessToken can tell a refused refresh token from other failures.
     * detail is the JSON body's message, else its msg, else empty when the body is not JSON.
     */
    static final class ApiError extends IOException {
        final int status;
        final String detail;

        ApiError(int status, String body) {
            super("HTTP " + status);
            this.status = status;
            String detail = "";
            try {
                JSONObject error = new JSONObject(body);
                detail = error.optString("message", error.optString("msg"));
            } catch (Exception ignored) {
            }
            this.detail = detail;
        }
    }
}
