/*
 * Builds signed HTTP requests to five configured hosts and returns the answer bytes, or the answer
 * parsed by Gson. A caller fills a Request; fetchJson runs it through fetchBlob and parses the
 * UTF-8 text. fetchBlob picks query or body from the params and stream, signs with the request's
 * own Auth or else the AuthStore's, and sends it. The keystore key and open secret given at
 * construction sign only initAuth and getPrivateAccessKeySecret. A 401 carrying an invalid_key
 * answer always throws; other error statuses throw only when the request asks for it, and
 * otherwise their body is returned.
 */
package com.bradanor.webapi;

import com.bradanor.velocityweather.Core.APIClient;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Collections;

/**
 * Talks to the web API hosts. Every request is signed with the key and secret of the
 * {@link AuthStore}: query parameters key, ts (Unix seconds) and sig, the lowercase hex
 * HMAC-SHA256 of key + ":" + ts under the secret.
 */
public class BaronWebConnector {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * A single Gson instance serves every request; Gson instances can be shared across threads.
     */
    private static final Gson gson = new Gson();

    /**
     * An app key together with the secret that signs it, as given by initAuth or by an AuthStore.
     */
    public static final class Auth {
        public final String appKey;
        public final String sharedSecret;

        public Auth(String key, String secret) {
            this.appKey = key;
            this.sharedSecret = secret;
        }
    }

    /**
     * Asked on each request that carries no Auth of its own; a null answer sends the request
     * unsigned.
     */
    public interface AuthStore {
        Auth getAuth();
    }

    /**
     * Called after each 8192-byte chunk of a body with the bytes written so far and the total body
     * size.
     */
    public interface ProgressListener {
        void onFileUploadProgress(long current, long max);
    }

    public enum Method { GET, POST, PUT }

    /**
     * Chooses which constructor host a request goes to; hostOf does the mapping.
     */
    public enum TargetServer { API, ALERTS, MOBILE, KEYSTORE, UGC }

    /**
     * A request for path on one of the hosts. A string of params is the query; any other params
     * object goes as JSON: in the body, or in the query parameter "json" when a stream is the body.
     */
    public static class Request {
        private final String path;
        /**
         * A String is used as a ready query; any other object is turned into JSON by Gson.
         */
        private Object params;
        private TargetServer server = TargetServer.API;
        private Method method = Method.GET;
        /**
         * Sent only when there is a body; JSON params with no stream replace it with
         * application/json.
         */
        private String contentType;
        /**
         * Read fully into memory and sent as the body; JSON params then move into the query.
         */
        private InputStream stream;
        /**
         * False by default, so an error status returns its body as the answer.
         */
        private boolean failOnErrorCode;
        private ProgressListener progressListener;
        /** Signs with these instead of the AuthStore's. */
        private Auth auth;

        public Request(String path) {
            this.path = path;
        }

        public void setParams(Object params) {
            this.params = params;
        }

        public void setServer(TargetServer server) {
            this.server = server;
        }

        public void setMethod(Method method) {
            this.method = method;
        }

        public void setContentType(String contentType) {
            this.contentType = contentType;
        }

        public void setStream(InputStream stream) {
            this.stream = stream;
        }

        public void setFailOnErrorCode(boolean failOnErrorCode) {
            this.failOnErrorCode = failOnErrorCode;
        }

        public void setProgressListener(ProgressListener progressListener) {
            this.progressListener = progressListener;
        }
    }

    /** A request the server refused. An invalid access key is refused whatever failOnErrorCode says. */
    public static class RequestFailedException extends IOException {
        public final int status;
        private final String accessKey;

        /**
         * A non-null accessKey marks the invalid-key case, and that key also goes into the
         * message.
         */
        public RequestFailedException(int status, String accessKey) {
            super("Request failed with HTTP " + status + (accessKey != null ? " (invalid key " + accessKey + ")" : ""));
            this.status = status;
            this.accessKey = accessKey;
        }

        public boolean invalidAccessKey() {
            return accessKey != null;
        }

        public String getAccessKey() {
            return accessKey;
        }
    }

    /**
     * Gson fills these fields by name from the keystore answer.
     */
    private static final class KeyAnswer {
        String key;
        String secret;
    }

    /**
     * The shape of a 401 answer body; code invalid_key comes with the refused key.
     */
    private static final class ErrorAnswer {
        String code;
        String key;
    }

    private final String host;
    private final String alertsHost;
    private final String mobileHost;
    private final String keystoreHost;
    private final String ugcHost;
    /**
     * The keystore key and open secret, used to sign key requests directly rather than through the
     * AuthStore.
     */
    private final String authKey;
    private final String secretKey;
    private final String privateAccessKey;
    /**
     * Volatile, so a store swapped in by setAuthStore on one thread is seen by requests running on
     * others.
     */
    private volatile AuthStore authStore;
    /**
     * Cached after the first successful answer and published to other threads through volatile.
     */
    private volatile String privateAccessKeySecret;
    private String userAgent;

    public BaronWebConnector(AuthStore authStore, String host, String alertsHost, String mobileHost, String keystoreHost,
                             String ugcHost, String authKey, String secretKey, String privateAccessKey) {
        this.authStore = authStore;
        this.host = host;
        this.alertsHost = alertsHost;
        this.mobileHost = mobileHost;
        this.keystoreHost = keystoreHost;
        this.ugcHost = ugcHost;
        this.authKey = authKey;
        this.secretKey = secretKey;
        this.privateAccessKey = privateAccessKey;
    }

    public void setAuthStore(AuthStore authStore) {
        this.authStore = authStore;
    }

    protected void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * Trades the keystore key and its open secret for a new key and secret at the keystore host.
     */
    public Auth initAuth() throws IOException {
        // The path is the keystore key plus /sharedkey. The map params become the JSON body, e.g.
        // {"open_shared_key_secret": ...}.
        Request request = new Request(authKey + "/sharedkey");
        request.setServer(TargetServer.KEYSTORE);
        request.setMethod(Method.POST);
        request.setParams(Collections.singletonMap("open_shared_key_secret", secretKey));
        // A refused exchange throws instead of handing an error body to Gson as a KeyAnswer.
        request.setFailOnErrorCode(true);
        // Setting auth directly makes the keystore pair sign this request, not whatever key the
        // AuthStore currently holds.
        request.auth = new Auth(authKey, secretKey);
        KeyAnswer answer = fetchJson(request, KeyAnswer.class);
        // Gson gives null for an empty answer; a missing key or secret also makes the answer
        // unusable.
        if (answer == null || answer.key == null || answer.secret == null) {
            throw new IOException("Invalid key exchange answer");
        }
        return new Auth(answer.key, answer.secret);
    }

    /**
     * The secret of the private access key, asked once of the keystore host (signed with the
     * keystore key and its open secret); null when it cannot be had.
     */
    public String getPrivateAccessKeySecret() {
        // The keystore is asked only while nothing is cached. An answer without a secret leaves
        // the cache null, so the next call asks again.
        if (privateAccessKeySecret == null) {
            Request request = new Request(authKey + "/keys/" + privateAccessKey);
            request.setServer(TargetServer.KEYSTORE);
            request.setFailOnErrorCode(true);
            request.auth = new Auth(authKey, secretKey);
            try {
                KeyAnswer answer = fetchJson(request, KeyAnswer.class);
                if (answer != null) {
                    privateAccessKeySecret = answer.secret;
                }
            } catch (IOException e) {
                // A failure returns null instead of throwing and caches nothing, so a later call
                // tries again.
                return null;
            }
        }
        return privateAccessKeySecret;
    }

    public <T> T fetchJson(String path, String params, Class<T> type) throws IOException {
        Request request = new Request(path);
        request.setParams(params);
        return fetchJson(request, type);
    }

    public <T> T fetchJson(Request request, Class<T> type) throws IOException {
        // An empty answer becomes an empty string, for which Gson returns null.
        return gson.fromJson(new String(fetchBlob(request), UTF8), type);
    }

    public byte[] fetchBlob(Request request) throws IOException {
        StringBuilder query = new StringBuilder();
        byte[] body = null;
        String contentType = request.contentType;
        // A String param is appended as it stands; it is not URL-encoded here.
        if (request.params instanceof String) {
            query.append((String) request.params);
        } else if (request.params != null && request.stream != null) {
            appendParam(query, "json", gson.toJson(request.params));
        } else if (request.params != null) {
            // Otherwise the JSON becomes a UTF-8 body; a map {a=1}, for example, is sent as
            // {"a":1}.
            body = gson.toJson(request.params).getBytes(UTF8);
            contentType = "application/json";
        }
        if (request.stream != null) {
            body = APIClient.readAll(request.stream);
        }

        Auth auth = request.auth;
        // The request's own Auth wins; the store is asked only when the request has none.
        if (auth == null && authStore != null) {
            auth = authStore.getAuth();
        }
        if (auth != null) {
            // The timestamp is in whole seconds. key, ts and sig are appended after any existing
            // query parameters.
            String ts = String.valueOf(System.currentTimeMillis() / 1000);
            appendParam(query, "key", auth.appKey);
            appendParam(query, "ts", ts);
            appendParam(query, "sig", APIClient.sign(auth.sharedSecret, auth.appKey + ":" + ts));
        }

        // Plain concatenation: path is not encoded, and "?" is added only when the query is not
        // empty.
        URL url = new URL("http://" + hostOf(request.server) + "/" + request.path + (query.length() > 0 ? "?" + query : ""));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod(request.method.name());
            // Allows 10 seconds to connect and 10 seconds between reads.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            if (body != null) {
                if (contentType != null) {
                    connection.setRequestProperty("Content-Type", contentType);
                }
                connection.setDoOutput(true);
                // Fixed-length mode streams the body without buffering, so the bytes written must
                // match body.length exactly.
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                // The body is written in 8192-byte chunks; 20000 bytes, for example, report 8192,
                // 16384 and then 20000 of 20000.
                for (int offset = 0; offset < body.length; offset += 8192) {
                    out.write(body, offset, Math.min(8192, body.length - offset));
                    if (request.progressListener != null) {
                        request.progressListener.onFileUploadProgress(Math.min(offset + 8192, body.length), body.length);
                    }
                }
                out.close();
            }

            int status = connection.getResponseCode();
            // For status 400 and above the error stream is read, which may be null; in that case
            // the answer is empty.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] answer = in != null ? APIClient.readAll(in) : new byte[0];
            // A 401 is checked for invalid_key before failOnErrorCode, so that case throws even on
            // requests that accept error statuses.
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                ErrorAnswer error = null;
                try {
                    error = gson.fromJson(new String(answer, UTF8), ErrorAnswer.class);
                } catch (JsonParseException e) {
                    // not the invalid-key answer
                }
                // Any other 401, including one whose body is not JSON, goes on to the general
                // error check below.
                if (error != null && "invalid_key".equals(error.code)) {
                    throw new RequestFailedException(status, error.key);
                }
            }
            if (status >= 400 && request.failOnErrorCode) {
                throw new RequestFailedException(status, null);
            }
            return answer;
        } finally {
            // Disconnects on every path, including throws from writing, reading or the status
            // checks.
            connection.disconnect();
        }
    }

    private String hostOf(TargetServer server) {
        // TargetServer.API falls to the default and returns the main host.
        switch (server) {
            case ALERTS:
                return alertsHost;
            case MOBILE:
                return mobileHost;
            case KEYSTORE:
                return keystoreHost;
            case UGC:
                return ugcHost;
            default:
                return host;
        }
    }

    /**
     * Adds "&" before every pair but the first. Only the value is form-encoded (a space becomes
     * +); the name is used as written.
     */
    private static void appendParam(StringBuilder query, String name, String value) throws IOException {
        if (query.length() > 0) {
            query.append('&');
        }
        query.append(name).append('=').append(URLEncoder.encode(value, "UTF-8"));
    }
}
