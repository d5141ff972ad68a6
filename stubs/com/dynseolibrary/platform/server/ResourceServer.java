// Stand-in for the platform server's resource download, run on the development machine or in
// tests (plain Java, not part of the app): a loopback HTTP server answering GET
// /resources?cardsPath=... with resources.zip built from a pack folder (cards.json and images/),
// each card's "uri" rewritten to file://cardsPath/images/picture; without cards.json it answers
// "noResourcesAvailable". Run main to serve stubs/resources-pack on 127.0.0.1:8765.
package com.dynseolibrary.platform.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ResourceServer {

    private static final int DEFAULT_PORT = 8765;
    private static final Pattern URI_FIELD = Pattern.compile("(\"uri\"\\s*:\\s*\")([^\"]*)(\")");

    private final HttpServer server;
    private final File packFolder;

    private ResourceServer(HttpServer server, File packFolder) {
        this.server = server;
        this.packFolder = packFolder;
    }

    public static ResourceServer start(int port, File packFolder) throws IOException {
        HttpServer httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final ResourceServer resourceServer = new ResourceServer(httpServer, packFolder);
        httpServer.createContext("/resources", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                resourceServer.handleResources(exchange);
            }
        });
        httpServer.start();
        return resourceServer;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handleResources(HttpExchange exchange) throws IOException {
        try {
            if (!"GET".equals(exchange.getRequestMethod()) || !"/resources".equals(exchange.getRequestURI().getPath())) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            File cardsJson = new File(packFolder, "cards.json");
            if (!cardsJson.isFile()) {
                send(exchange, 200, "text/plain", "noResourcesAvailable".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String cardsPath = queryParameter(exchange.getRequestURI().getRawQuery(), "cardsPath");
            if (cardsPath == null || cardsPath.isEmpty()) {
                send(exchange, 400, "text/plain", "cardsPath missing".getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(exchange, 200, "application/zip", buildZip(cardsJson, cardsPath));
        } finally {
            exchange.close();
        }
    }

    private byte[] buildZip(File cardsJson, String cardsPath) throws IOException {
        String json = new String(Files.readAllBytes(cardsJson.toPath()), StandardCharsets.UTF_8);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("cards.json"));
            zip.write(rewriteUris(json, cardsPath).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("images/"));
            zip.closeEntry();
            File[] pictures = new File(packFolder, "images").listFiles();
            if (pictures != null) {
                Arrays.sort(pictures);
                for (File picture : pictures) {
                    if (picture.isFile()) {
                        zip.putNextEntry(new ZipEntry("images/" + picture.getName()));
                        zip.write(Files.readAllBytes(picture.toPath()));
                        zip.closeEntry();
                    }
                }
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Each "uri" keeps only its file name, placed under cardsPath/images.
     */
    private static String rewriteUris(String json, String cardsPath) {
        String base = cardsPath.endsWith("/") ? cardsPath.substring(0, cardsPath.length() - 1) : cardsPath;
        Matcher matcher = URI_FIELD.matcher(json);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String name = matcher.group(2);
            name = name.substring(name.lastIndexOf('/') + 1);
            String uri = "file://" + base + "/images/" + name;
            uri = uri.replace("\\", "\\\\").replace("\"", "\\\"");
            matcher.appendReplacement(result, Matcher.quoteReplacement(matcher.group(1) + uri + matcher.group(3)));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    private static String queryParameter(String rawQuery, String name) throws IOException {
        if (rawQuery == null) {
            return null;
        }
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            if (name.equals(URLDecoder.decode(key, "UTF-8"))) {
                return equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8");
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        File packFolder = new File(args.length > 0 ? args[0] : "stubs/resources-pack");
        ResourceServer resourceServer = start(DEFAULT_PORT, packFolder);
        System.out.println("Serving " + packFolder.getAbsolutePath() + " on http://127.0.0.1:" + resourceServer.getPort() + "/resources");
    }
}
