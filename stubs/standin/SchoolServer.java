// Stand-in for two servers the app cannot reach here: the school's device-authorization service
// (POST /decency/admin/authorizedevice) and the push service's send endpoint (FCM legacy HTTP,
// POST /fcm/send). Run by hand: java standin.SchoolServer [port], default port 8089.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SchoolServer {

    /** Push bodies received on /fcm/send, in order. */
    public final List<String> pushes = Collections.synchronizedList(new ArrayList<String>());

    private final HttpServer server;
    private final Map<String, String> deviceByEmail = new HashMap<>();
    private int messageId = 0;

    private SchoolServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/decency/admin/authorizedevice", this::authorize);
        server.createContext("/fcm/send", this::send);
    }

    public static SchoolServer start(int port) throws IOException {
        SchoolServer s = new SchoolServer(port);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void authorize(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : read(ex).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String email = form.get("email");
        String androidid = form.get("androidid");
        boolean status;
        String data;
        if (email == null || email.isEmpty()) {
            status = false;
            data = "email is required";
        } else if (androidid == null || androidid.isEmpty()) {
            status = false;
            data = "androidid is required";
        } else {
            String bound = deviceByEmail.get(email);
            if (bound == null) {
                deviceByEmail.put(email, androidid);
                bound = androidid;
            }
            status = bound.equals(androidid);
            data = status ? "Device authorized" : "This account is already in use on another device";
        }
        answer(ex, 200, "{\"status\": " + status + ", \"data\": " + JSONObject.quote(data) + "}");
    }

    private void send(HttpExchange ex) throws IOException {
        String body = read(ex);
        System.out.println("push received: " + body);
        boolean hasTo;
        try {
            hasTo = new JSONObject(body).has("to");
        } catch (JSONException e) {
            hasTo = false;
        }
        if (!hasTo) {
            answer(ex, 400, "{\"error\": \"missing to\"}");
            return;
        }
        pushes.add(body);
        int n;
        synchronized (this) {
            n = ++messageId;
        }
        // FCM answers a device send with multicast_id, success, failure and a results list; here
        // only a running message_id is returned.
        answer(ex, 200, "{\"message_id\": " + n + "}");
    }

    private static String read(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int r; (r = in.read(buf)) != -1; ) {
            out.write(buf, 0, r);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange ex, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        start(port);
        System.out.println("SchoolServer listening on http://localhost:" + port);
    }
}
