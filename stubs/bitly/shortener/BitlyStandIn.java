/*
 * STAND-IN for Bitly's link-shortening API (POST https://api-ssl.bitly.com/v4/shorten), which this host
 * cannot reach. JDK only. The app keeps its URL: the tests point api-ssl.bitly.com at 127.0.0.1 through
 * surefire's jdk.net.hosts.file and trust this server's certificate (target/bitly, made by
 * build/android.sh). With "Authorization: Bearer <token>" and {"long_url": "<http(s) URL>"} it answers
 * 200 {"link": "https://bit.ly/<code>", "long_url": ...}, the code computed from the URL; a missing or bad
 * long_url answers 400, no bearer token 403. On its own (as root for port 443):
 *   java stubs/bitly/shortener/BitlyStandIn.java target/bitly/server.p12 changeit [port]
 */
package shortener;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BitlyStandIn {

    private static final Pattern LONG_URL = Pattern.compile("\"long_url\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    public static void main(String[] args) throws Exception {
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 443;
        start(port, args[0], args[1]);
        System.out.println("Bitly stand-in listening on 127.0.0.1:" + port);
    }

    public static HttpsServer start(int port, String keyStorePath, String password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStorePath)) {
            keyStore.load(in, password.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/v4/shorten", BitlyStandIn::shorten);
        server.start();
        return server;
    }

    private static void shorten(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher matcher = LONG_URL.matcher(request);
        URI longUrl = null;
        if (matcher.find()) {
            try {
                longUrl = new URI(unescape(matcher.group(1)));
            } catch (Exception e) {
                longUrl = null;
            }
        }
        // Any header of the form Bearer plus non-blank text passes, whereas Bitly rejects tokens
        // it did not issue.
        if ((authorization == null) || !authorization.matches("Bearer \\S+")) {
            answer(exchange, 403, "{\"message\":\"FORBIDDEN\"}");
        } else if (!"POST".equals(exchange.getRequestMethod()) || (longUrl == null)
                || !String.valueOf(longUrl.getScheme()).matches("https?") || (longUrl.getHost() == null)) {
            answer(exchange, 400, "{\"message\":\"INVALID_ARG_LONG_URL\"}");
        } else {
            // Only link and long_url come back, always on the bit.ly domain, whereas Bitly also
            // returns fields such as id and created_at and honours a requested domain.
            answer(exchange, 200, "{\"link\":\"https://bit.ly/" + code(longUrl.toString())
                    + "\",\"long_url\":\"" + escape(longUrl.toString()) + "\"}");
        }
    }

    /** Seven characters of the URL's SHA-256: the same URL always gets the same link. */
    private static String code(String url) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hash).substring(0, 7);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String unescape(String json) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '\\') {
                c = json.charAt(++i);
                if (c == 'u') {
                    c = (char) Integer.parseInt(json.substring(i + 1, i + 5), 16);
                    i += 4;
                }
            }
            out.append(c);
        }
        return out.toString();
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
