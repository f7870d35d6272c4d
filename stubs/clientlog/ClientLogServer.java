/*
 * Stand-in for the client-log backend (https://app-backend.example/xiyou/api/client-log), which
 * can't be had here. An HTTPS server on 127.0.0.1:443 takes POSTs at /xiyou/api/client-log,
 * checks that the body is JSON with a sessionId and a logs array, keeps each log entry (one JSON
 * line per entry, {"sessionId":..,"entry":..}, written to a file and printed) and answers 200 with
 * how many it accepted, 400 to any other body, and 413 to a body over 64 KiB. The app reaches it
 * through the JVM's hosts file and trust store, made by build/android-prepare.sh.
 */
package clientlog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ClientLogServer {

    private static final int MAX_BODY_BYTES = 64 * 1024;
    private static ClientLogServer running;

    private final Path logFile;
    private final List<JSONObject> received = new ArrayList<>();

    private ClientLogServer(Path logFile) {
        this.logFile = logFile;
    }

    /** Starts the stand-in once per JVM, with the key material in target/stub. */
    public static synchronized ClientLogServer start() throws Exception {
        if (running != null) return running;
        Path dir = Path.of("target", "stub");
        char[] password = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(dir.resolve("keystore.p12").toFile())) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        ClientLogServer stub = new ClientLogServer(dir.resolve("client-log.jsonl"));
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/xiyou/api/client-log", stub::handle);
        server.start();
        running = stub;
        return stub;
    }

    private void handle(HttpExchange ex) throws IOException {
        int code;
        String answer;
        byte[] raw = ex.getRequestBody().readNBytes(MAX_BODY_BYTES + 1);
        if (!"POST".equals(ex.getRequestMethod())) {
            code = 405;
            answer = "{\"error\":\"POST only\"}";
        } else if (raw.length > MAX_BODY_BYTES) {
            code = 413;
            answer = "{\"error\":\"body over " + MAX_BODY_BYTES + " bytes\"}";
        } else {
            try {
                JSONObject body = new JSONObject(new String(raw, StandardCharsets.UTF_8));
                String sessionId = body.getString("sessionId");
                JSONArray logs = body.getJSONArray("logs");
                for (int i = 0; i < logs.length(); i++) {
                    keep(new JSONObject().put("sessionId", sessionId).put("entry", logs.getJSONObject(i)));
                }
                code = 200;
                answer = new JSONObject().put("accepted", logs.length()).toString();
            } catch (JSONException e) {
                code = 400;
                answer = JSONObject.quote(e.getMessage());
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private synchronized void keep(JSONObject line) throws IOException {
        received.add(line);
        String text = line.toString();
        System.out.println("CLIENT_LOG " + text);
        Files.writeString(logFile, text + "\n", StandardCharsets.UTF_8,
            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** The kept lines so far, {"sessionId":..,"entry":..} each. */
    public synchronized List<JSONObject> received() {
        return new ArrayList<>(received);
    }
}
