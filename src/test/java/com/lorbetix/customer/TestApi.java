package com.lorbetix.customer;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The test's own API: an HTTP server where public_base_url points, answering each route with the
 * reply the test gives, and keeping every request it got.
 */
final class TestApi implements AutoCloseable {
    interface Route { Object[] reply(String query, JSONObject body) throws Exception; }

    final List<String> requests = new CopyOnWriteArrayList<>();
    final Map<String, JSONObject> lastBody = new ConcurrentHashMap<>();
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private final HttpServer server;

    TestApi() throws Exception {
        URI base = URI.create(RuntimeEnvironment.getApplication().getString(R.string.public_base_url));
        server = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            String key = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Object[] r;
            try {
                JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
                requests.add(key + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery()));
                lastBody.put(key, body);
                Route route = routes.get(key);
                r = route == null ? new Object[]{404, "{\"error\":\"not_found\"}"} : route.reply(ex.getRequestURI().getRawQuery(), body);
            } catch (Exception e) {
                r = new Object[]{500, "{\"error\":\"" + e + "\"}"};
            }
            if (r == null) throw new java.io.IOException("the route drops the connection, as a lost reply");
            byte[] out = String.valueOf(r[1]).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders((Integer) r[0], out.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(out); }
        });
        server.start();
    }

    /** Answers "METHOD /path" with 200 and the given JSON. A route that answers null drops the connection unanswered. */
    TestApi json(String route, String json) { return on(route, (q, b) -> ok(json)); }
    TestApi on(String route, Route r) { routes.put(route, r); return this; }
    static Object[] ok(Object json) { return new Object[]{200, json}; }
    static Object[] fail(int code, String json) { return new Object[]{code, json}; }

    @Override public void close() { server.stop(0); }

    /** Runs the main looper until the condition holds, as replies arrive from other threads. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long until = System.currentTimeMillis() + 8000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > until) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    /** Whether no thread of that name runs, so what it posted to the main looper is there. */
    static boolean ended(String thread) { return Thread.getAllStackTraces().keySet().stream().noneMatch(t -> thread.equals(t.getName())); }

    /** Every visible text under the view, one per line. */
    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }

    /** Clicks the visible text, or the nearest parent that listens for clicks, as a finger would. */
    static void click(View root, String text) {
        View v = find(root, text);
        if (v == null) throw new AssertionError("no \"" + text + "\" in:\n" + texts(root));
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
    }

    /** The visible view whose text is exactly the given one, or null. */
    static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }
}
