/*
 * Tests HttpClient.HttpTask against a local HttpServer on a free loopback port with one handler
 * per case: echo, redirect, gzip, 404 and cookie. run starts a task, waits until its callback has
 * stored the status code, body text and whether it ran on the main looper, and the tests then
 * check those values. setUp saves HttpClient.baseUrl and tearDown restores it and stops the
 * server, so each test starts from the same static state.
 */
package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.lorsano.Panel;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class HttpTaskTest {
    private HttpServer server;
    private String base;
    /**
     * Index 0 holds the status code as text, 1 the body, 2 whether the callback ran on the main
     * looper.
     */
    private final String[] result = new String[3];
    private String savedBaseUrl;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, read back into base below.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Echoes the method, a space and the request body, so a bodiless GET answers "GET ".
        server.createContext("/echo", e -> send(e, 200, e.getRequestMethod() + " " + new String(e.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), false));
        // Answers 302 with a Location pointing at the echo handler.
        server.createContext("/moved", e -> {
            e.getResponseHeaders().set("Location", base + "echo");
            e.sendResponseHeaders(302, -1);
            e.close();
        });
        server.createContext("/zipped", e -> send(e, 200, "inflated\nbody", true));
        server.createContext("/missing", e -> send(e, 404, "", false));
        server.createContext("/cookie", e -> {
            e.getResponseHeaders().add("Set-Cookie", "session=abc");
            // Echoes the request's Cookie header list as text, or "null" when none was sent.
            send(e, 200, String.valueOf(e.getRequestHeaders().get("Cookie")), false);
        });
        server.start();
        // base ends in a slash, so base + "echo" is a full URL.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        savedBaseUrl = HttpClient.baseUrl;
    }

    @After
    public void tearDown() {
        server.stop(0);
        HttpClient.baseUrl = savedBaseUrl;
    }

    private static void send(HttpExchange e, int code, String body, boolean gzip) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (gzip) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
                out.write(bytes);
            }
            bytes = zipped.toByteArray();
            e.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        // HttpServer takes -1 as no response body, which the empty 404 relies on.
        e.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = e.getResponseBody()) {
            out.write(bytes);
        }
    }

    private HttpClient.HttpTask run(String url, String body) throws InterruptedException {
        HttpClient.HttpTask task = new HttpClient.HttpTask(url, (code, text) -> {
            result[0] = String.valueOf(code);
            result[1] = text;
            result[2] = String.valueOf(Looper.myLooper() == Looper.getMainLooper());
        });
        // A non-null body is put on the task, which bodyIsPosted shows makes the request a POST.
        if (body != null) task.body = body;
        task.execute();
        // Waits on result[0], so tests must clear it before a second run or the wait ends at once.
        assertTrue(Panel.waitUntil(() -> result[0] != null));
        return task;
    }

    @Test
    public void relativeGetAnswersOnTheMainThread() throws Exception {
        HttpClient.baseUrl = base;
        HttpClient.HttpTask task = run("/echo", null);
        // "/echo" is joined to the base URL ending in "/" with only one slash between.
        assertEquals(base + "echo", task.url);
        assertEquals("200", result[0]);
        assertEquals("GET ", result[1]);
        assertEquals("true", result[2]);
    }

    @Test
    public void bodyIsPosted() throws Exception {
        run(base + "echo", "a=1");
        assertEquals("POST a=1", result[1]);
    }

    @Test
    public void redirectIsFollowed() throws Exception {
        run(base + "moved", null);
        assertEquals("200", result[0]);
        // The redirect is followed, so the echo handler answers with 200 and the GET.
        assertEquals("GET ", result[1]);
    }

    @Test
    public void gzipBodyIsInflated() throws Exception {
        run(base + "zipped", null);
        assertEquals("inflated\nbody", result[1]);
    }

    @Test
    public void cookiesThatAResponseSetsAreSentAgain() throws Exception {
        run(base + "cookie", null);
        // Cleared so the second run waits for its own callback.
        result[0] = null;
        run(base + "cookie", null);
        // The second request must carry session=abc from the first response after the fixed
        // cookies listed here.
        assertTrue(result[1], result[1].contains("gyns=1; fbm=1;gew=1; sow=1; cul=1;session=abc"));
    }

    @Test
    public void errorStatusAndFailedConnection() throws Exception {
        run(base + "missing", null);
        assertEquals("404", result[0]);
        assertEquals("", result[1]);
        result[0] = null;
        // With the server stopped the connection fails, which the task reports as code 0 and empty
        // text.
        server.stop(0);
        run(base + "echo", null);
        assertEquals("0", result[0]);
        assertEquals("", result[1]);
    }
}
