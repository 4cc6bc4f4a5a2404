/*
 * handle decodes the url-encoded body into a map kept in field order, takes out the token and
 * strips any port from the Host header. The reply is 403 with the bad-token text unless the method
 * is POST and the token matches. It is 404 when answer does not know that host and field. answer
 * is synchronized because AddBarcodeToArtikul writes to data, which tests also read. Every reply
 * is UTF-8 plain text.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's three API servers, which cannot be had here: app.company.example
 * (version check), app.service.example (authorization codes) and app.shop.example (personal
 * codes, articles and their barcodes). A JDK HTTPS server that answers POSTs to /api.php from
 * stubs/api-data.properties, with the certificate in stubs/keystore.p12; it refuses (403) a
 * request whose token is not the one Function.postRequest makes. Barcodes added by
 * AddBarcodeToArtikul are kept while it runs. Paths are relative to the project's root.
 * On its own, as root for port 443: java stubs/ApiServer.java [port]
 */
public class ApiServer {

    private static final String SALT = "TOKEN_SALT_PLACEHOLDER";
    private static final String PASSWORD = "changeit";

    /** The data file's values; tests may change them while the server runs. */
    public final Properties data = new Properties();
    private final HttpsServer server;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        start(port);
        System.out.println("ApiServer answers on 127.0.0.1:" + port);
    }

    public static ApiServer start(int port) throws Exception {
        return new ApiServer(port);
    }

    private ApiServer(int port) throws Exception {
        try (FileReader reader = new FileReader("stubs/api-data.properties", StandardCharsets.UTF_8)) {
            data.load(reader);
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/keystore.p12")) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api.php", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            String[] nameValue = pair.split("=", 2);
            form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        String token = form.remove("token");
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        int status = 403;
        String answer = "Неверный токен запроса";
        if (exchange.getRequestMethod().equals("POST") && token(form).equals(token)) {
            answer = answer(host, form);
            status = 200;
            if (answer == null) {
                status = 404;
                answer = "Неизвестный запрос";
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The md5 of the values, lower-cased and sorted, followed by the salt. */
    private static String token(Map<String, String> form) {
        List<String> values = new ArrayList<>();
        for (String value : form.values()) values.add(value.toLowerCase());
        Collections.sort(values);
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest((String.join("", values) + SALT).getBytes());
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The reply to a request, or null when the host does not serve it. */
    private synchronized String answer(String host, Map<String, String> form) {
        String article = "article." + form.get("Artikul");
        if (host.equals("app.company.example") && form.containsKey("version16")) {
            return json("version", data.getProperty("version"));
        } else if (host.equals("app.service.example") && form.containsKey("version1")) {
            return json("result", String.valueOf(listed("authorizationCodes", form.get("version1"))));
        } else if (!host.equals("app.shop.example")) {
            return null;
        } else if (form.containsKey("IsThisKeyCodeValid")) {
            return listed("personalCodes", form.get("KeyUser")) ? "ИСТИНА" : "ЛОЖЬ";
        } else if (form.containsKey("SearchArtikuls")) {
            List<String> found = new ArrayList<>();
            String text = form.get("Artikul").toLowerCase();
            for (String name : new TreeSet<>(data.stringPropertyNames())) {
                if (name.startsWith("article.") && name.substring(8).toLowerCase().contains(text)) {
                    found.add(name.substring(8));
                }
            }
            return found.isEmpty() ? status("err", "Артикулы не найдены") : status("ok", String.join(";", found));
        } else if (form.containsKey("GetBarcodesByArtikul")) {
            return data.containsKey(article) ? status("ok", data.getProperty(article)) : status("err", "Артикул не найден");
        } else if (form.containsKey("AddBarcodeToArtikul")) {
            if (!data.containsKey(article)) return status("err", "Артикул не найден");
            String barcodes = data.getProperty(article);
            data.setProperty(article, (barcodes.isEmpty() ? "" : barcodes + ";") + form.get("Barcode"));
            return status("ok", "Штрихкод добавлен к артикулу");
        }
        return null;
    }

    private boolean listed(String key, String value) {
        return Arrays.asList(data.getProperty(key, "").split(";")).contains(value);
    }

    private static String status(String status, String comment) {
        return "{\"Status\":" + quote(status) + ",\"Comment\":" + quote(comment) + "}";
    }

    private static String json(String name, String value) {
        return "{" + quote(name) + ":" + quote(value) + "}";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
