package com.sybenia.insight;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for two servers that can't be had here: the video portal (VIDEO_URL) and the app
 * store. One HTTPS server on this machine (127.0.0.1:443) plays both: stubs/hosts points their host
 * names here, and the build's self-signed certificate (pom.xml), trusted through
 * javax.net.ssl.trustStore, is its key. The portal answers every request with 200; the store
 * serves /store/apps/details?id=PACKAGE with the version listed for that package, else 404.
 * Offline is this server not running.
 */
public class PortalStandIn {

    private final Map<String, String> storeVersions = new ConcurrentHashMap<>();
    private HttpsServer server;

    /** The store lists this version for the package. */
    public void listVersion(String packageName, String version) {
        storeVersions.put(packageName, version);
    }

    public void start() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body = new byte[0];
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host != null && host.startsWith("play.google.com")) {
            String version = null;
            String query = exchange.getRequestURI().getRawQuery();
            if (exchange.getRequestURI().getPath().equals("/store/apps/details") && query != null) {
                for (String parameter : query.split("&")) {
                    if (parameter.startsWith("id=")) {
                        version = storeVersions.get(URLDecoder.decode(parameter.substring(3), "UTF-8"));
                    }
                }
            }
            if (version == null) {
                status = 404;
            } else {
                body = ("<html><body><div itemprop=\"softwareVersion\"> " + version + " </div></body></html>")
                        .getBytes(StandardCharsets.UTF_8);
            }
        }
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
