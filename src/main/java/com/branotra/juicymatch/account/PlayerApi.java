/*
 * Sends JSON requests to the player server one at a time on a worker thread shared by all
 * instances, and hands each result to a Callback on the main thread. get and post sign requests
 * with the session's bearer token and catalog does not; authenticate and logout also save or clear
 * the AccountSession before their callback is posted. call turns an HTTP status of 400 or more, an
 * unreachable server or an unreadable body into a Failure with a code and message, and that
 * reaches the callback's failure method.
 */
package com.branotra.juicymatch.account;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.branotra.juicymatch.BuildConfig;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The player API over HTTPS. Requests run off the main thread and callbacks run on it; signed-in
 * requests carry the session token. The system property "juicymatch.playerApiBaseUrl" replaces
 * BuildConfig.PLAYER_API_BASE_URL, for a server on this machine.
 */
public final class PlayerApi {

    /**
     * Each request ends in exactly one of these two methods, always on the main thread.
     */
    public interface Callback {
        void success(JSONObject response);

        void failure(String code, String message);
    }

    /**
     * Static and single-threaded, so requests from every instance run one after another in the
     * order they were submitted.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    private final AccountSession session;
    private final Handler main = new Handler(Looper.getMainLooper());

    public PlayerApi(Context context) {
        session = new AccountSession(context);
    }

    public AccountSession session() {
        return session;
    }

    public void get(String path, Callback callback) {
        send("GET", path, null, true, callback);
    }

    public void post(String path, JSONObject body, Callback callback) {
        send("POST", path, body, true, callback);
    }

    /**
     * Sent without the token, so it works while signed out.
     */
    public void catalog(Callback callback) {
        send("GET", "/v1/catalog", null, false, callback);
    }

    /**
     * Registers or signs in; on success the session is saved before the callback runs.
     */
    public void authenticate(boolean register, String email, String password, Callback callback) {
        WORKER.execute(() -> {
            try {
                JSONObject body = new JSONObject().put("email", email).put("password", password);
                JSONObject response = call("POST", register ? "/v1/auth/register" : "/v1/auth/login", body, false);
                // getString throws a JSONException when a field is missing, and the last catch
                // reports that as SESSION_STORAGE_FAILED. The session is saved on the worker
                // before delivery, so the callback already sees it.
                session.save(response.getString("token"), response.getString("userId"), response.getString("email"));
                deliver(callback, response, null, null);
            } catch (Failure failure) {
                deliver(callback, null, failure.code, failure.getMessage());
            } catch (Exception error) {
                deliver(callback, null, "SESSION_STORAGE_FAILED", "Unable to save your sign-in. Please try again.");
            }
        });
    }

    /**
     * Signs out on the server; the session is cleared whatever the server says, before the
     * callback runs.
     */
    public void logout(Callback callback) {
        WORKER.execute(() -> {
            try {
                JSONObject response = call("POST", "/v1/auth/logout", new JSONObject(), true);
                // Cleared on both paths, so a failed server call still signs the device out.
                session.clear();
                deliver(callback, response, null, null);
            } catch (Failure failure) {
                session.clear();
                deliver(callback, null, failure.code, failure.getMessage());
            }
        });
    }

    private void send(String method, String path, JSONObject body, boolean signed, Callback callback) {
        WORKER.execute(() -> {
            try {
                deliver(callback, call(method, path, body, signed), null, null);
            } catch (Failure failure) {
                deliver(callback, null, failure.code, failure.getMessage());
            }
        });
    }

    /**
     * response is non-null only on success, and that picks the branch.
     */
    private void deliver(Callback callback, JSONObject response, String code, String message) {
        main.post(() -> {
            if (response != null) callback.success(response);
            else callback.failure(code, message);
        });
    }

    private JSONObject call(String method, String path, JSONObject body, boolean signed) throws Failure {
        // Read before connecting; when no token is saved, a signed request goes out without an
        // Authorization header.
        String token = signed ? session.token() : null;
        HttpURLConnection connection = null;
        try {
            // The property is read on every call, so changing it takes effect from the next
            // request.
            String base = System.getProperty("juicymatch.playerApiBaseUrl", BuildConfig.PLAYER_API_BASE_URL);
            connection = (HttpURLConnection) new URL(base + path).openConnection();
            // Timeouts are in milliseconds: 15 s to connect and 20 s for each read.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // Below 400 the body is the result; from 400 up the error body holds the code and
            // message. getErrorStream can return null, and read turns that into {}.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            JSONObject response = new JSONObject(read(in));
            if (status < 400) return response;
            // Example: a 404 with no body parses as {} and fails with SERVER_ERROR and the default
            // message.
            throw new Failure(response.optString("code", "SERVER_ERROR"),
                    response.optString("message", "Something went wrong. Please try again."));
        } catch (Failure failure) {
            // Rethrown unchanged, so the catch below does not replace a server's code with
            // NETWORK_ERROR.
            throw failure;
        } catch (Exception error) {
            // Covers connection errors and non-JSON bodies alike.
            throw new Failure("NETWORK_ERROR", "Unable to reach the server. Please check your connection.");
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static String read(InputStream in) throws Exception {
        if (in == null) return "{}";
        try (InputStream stream = in; ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[4096];
            int read;
            while ((read = stream.read(chunk)) != -1) buffer.write(chunk, 0, read);
            // Decoded only after all bytes are in, so a multi-byte character split across two
            // chunks still reads correctly.
            return buffer.toString("UTF-8");
        }
    }

    /**
     * Checked exception that carries the error code beside the message.
     */
    private static final class Failure extends Exception {
        final String code;

        Failure(String code, String message) {
            super(message);
            this.code = code;
        }
    }
}
