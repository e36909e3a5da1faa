// Stand-in for the vendor's activation (licence) server and for the file host of the meta zip.
// One HTTPS server on port 443 answers every host name the test JVM maps to 127.0.0.1: a POST to
// /webact/activate.php is always refused ({"success":false}); a GET serves the file of that name
// from the folder given to start(), or 404. Its key comes from the PKCS12 keystore named by the
// system property standin.keystore (password changeit), made by the build with keytool.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {

    private static HttpsServer server;
    private static volatile File servedDir;

    private StandInServer() {
    }

    // Starts the server once per JVM; a later call only changes the served folder.
    public static synchronized void start(File dir) {
        servedDir = dir;
        if (server != null)
            return;
        try {
            char[] password = "changeit".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
                keys.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);

            InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
            HttpsServer s = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(tls));
            s.createContext("/", StandInServer::handle);
            // a thread per connection: a client may open one and never send its request
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stand-in-server");
                t.setDaemon(true);
                return t;
            }));
            s.start();
            server = s;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start", e);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            exchange.getRequestBody().readAllBytes();
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath(); // already URL-decoded
            if (method.equals("POST") && path.equals("/webact/activate.php")) {
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                reply(exchange, 200, "{\"success\":false}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            File dir = servedDir;
            File file = new File(dir, path.substring(1));
            boolean inside = file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
            if (method.equals("GET") && inside && file.isFile())
                reply(exchange, 200, Files.readAllBytes(file.toPath()));
            else
                exchange.sendResponseHeaders(404, -1);
        } finally {
            exchange.close();
        }
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
