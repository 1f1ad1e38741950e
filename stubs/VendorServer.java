// Stand-in for the vendor's web service (vendor-api.example) and the client portal's list of active
// languages (client-portal.example): HTTPS on this machine's port 443, run as its own process from the
// project's root with `java stubs/VendorServer.java`. Its certificate is made by the build
// (target/stub-server.p12); the app's JVM reaches it through stubs/hosts. It reads its data files in
// stubs/ on each request.
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class VendorServer {

    public static void main(String[] args) throws Exception {
        char[] password = "stubpass".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/stub-server.p12")) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String query = String.valueOf(exchange.getRequestURI().getQuery());
            String body = null;
            if (path.equals("/webservice/dominiosclientes.php") && query.startsWith("id_cliente=")) {
                Properties clients = new Properties();
                try (InputStream in = new FileInputStream("stubs/clientes.properties")) {
                    clients.load(in);
                }
                String domain = clients.getProperty(query.substring("id_cliente=".length()), "");
                body = "{\"message\":\"" + domain + "\"}";
            } else if (path.equals("/webservice/dominios_app.dat")) {
                body = String.join("\r\n", Files.readAllLines(Path.of("stubs/dominios_app.dat")));
            } else if (path.equals("/panel/ajax.php") && query.equals("idAcc=getActiveLanguageCodes")) {
                body = Files.readString(Path.of("stubs/idiomas_activos.json")).trim();
            }
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }
}
