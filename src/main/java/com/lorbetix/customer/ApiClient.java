package com.lorbetix.customer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * JSON client for the customer API: every request carries the session token, every reply is read
 * as a JSONObject, and a reply that isn't 2xx throws ApiException with its status and body.
 */
public class ApiClient {
    private final String baseUrl;
    private String token = "";

    public ApiClient(String baseUrl) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }

    public void setToken(String token) { this.token = token == null ? "" : token; }
    public String getBaseUrl() { return baseUrl; }

    public JSONObject get(String path) throws Exception { return request("GET", path, null, 30000); }
    public JSONObject post(String path, JSONObject body) throws Exception { return request("POST", path, body, 30000); }
    /**
     * For replies that take long on the server, such as the AI avatar (about a minute).
     */
    public JSONObject postLong(String path, JSONObject body) throws Exception { return request("POST", path, body, 150000); }

    private JSONObject request(String method, String path, JSONObject body, int readTimeout) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(baseUrl + (path.startsWith("/") ? path : "/" + path)).openConnection();
        try {
            c.setRequestMethod(method);
            c.setConnectTimeout(10000);
            c.setReadTimeout(readTimeout);
            c.setRequestProperty("Accept", "application/json");
            if (!token.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            }
            int code = c.getResponseCode();
            String text = read(code >= 400 ? c.getErrorStream() : c.getInputStream());
            if (code < 200 || code >= 300) throw new ApiException(code, text);
            return text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
        } finally {
            c.disconnect();
        }
    }

    private static String read(InputStream in) throws Exception {
        if (in == null) return "";
        try (InputStream s = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = s.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toString("UTF-8");
        }
    }

    /** A reply outside 2xx: the status code and the raw body, which the screens parse for error and message. */
    public static class ApiException extends Exception {
        public final int code;
        public final String body;

        public ApiException(int code, String body) {
            super("HTTP " + code + (body == null || body.isEmpty() ? "" : ": " + body));
            this.code = code;
            this.body = body == null ? "" : body;
        }
    }
}
