/*
 * Stand-in for the web hosts that the app's remote tracks live on (not part of the app): a small
 * HTTP server on the JDK that serves the files of one folder on localhost. Tests and the start
 * command run it; `java stubs/standin/TrackServer.java [folder port]` runs it by hand.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class TrackServer {
    /** The port that the app's track arrays name for their web host. */
    public static final int PORT = 8321;
    /** The folder of files that the app's track arrays name. */
    public static final File FILES = new File("stubs/standin/files");

    private static final Map<String, String> TYPES = new HashMap<>();

    static {
        TYPES.put("mp3", "audio/mpeg");
        TYPES.put("ogg", "audio/ogg");
        TYPES.put("wav", "audio/wav");
        TYPES.put("m3u", "audio/x-mpegurl");
        TYPES.put("pls", "audio/x-scpls");
        TYPES.put("html", "text/html; charset=utf-8");
        TYPES.put("txt", "text/plain; charset=utf-8");
    }

    private final File folder;
    private final HttpServer server;

    /** Serves folder on localhost at port; 0 picks a free port. */
    public TrackServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        server.createContext("/", this::serveFile);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://localhost:" + getPort() + "/" + path;
    }

    public void stop() {
        server.stop(0);
    }

    static String typeOf(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        return TYPES.getOrDefault(extension, "application/octet-stream");
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath());
        if (!file.isFile()) {
            send(exchange, 404, "text/plain", ("No such file: " + exchange.getRequestURI()).getBytes("UTF-8"));
            return;
        }
        send(exchange, 200, typeOf(file.getName()), Files.readAllBytes(file.toPath()));
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        File folder = args.length > 0 ? new File(args[0]) : FILES;
        TrackServer server = new TrackServer(folder, args.length > 1 ? Integer.parseInt(args[1]) : PORT);
        System.out.println("serving " + folder + " at " + server.url(""));
    }
}
