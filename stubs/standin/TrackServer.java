/*
 * Stand-in for the web hosts that the app's remote tracks live on (not part of the app): a small
 * HTTP server on the JDK that serves the files of one folder on localhost, and a live stream
 * radio: /live sends the folder's tracks/*.mp3 one after another, for ever, at the stream's
 * bitrate, and /7.html is the stream server's status page (listeners now, on air, most listeners
 * at once, room for listeners, distinct listeners, bitrate, song on air), computed from who is
 * listening and what is on air. Tests and the start command run it;
 * `java stubs/standin/TrackServer.java [folder port]` runs it by hand.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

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

    /** The live stream's bitrate, the one its tracks were made with. */
    public static final int BITRATE_KBPS = 8;
    /** How many may listen to the live stream at once. */
    public static final int MAX_LISTENERS = 32;

    private final File folder;
    private final HttpServer server;
    private final long onAirSince = System.currentTimeMillis();
    private int listeners;
    private int peakListeners;
    private final Set<String> distinctListeners = new HashSet<>();

    /** Serves folder on localhost at port; 0 picks a free port. */
    public TrackServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        server.createContext("/", this::serveFile);
        server.createContext("/live", this::serveStream);
        server.createContext("/7.html", this::serveStatus);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "TrackServer");
            thread.setDaemon(true);
            return thread;
        }));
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

    private File[] tracks() {
        File[] tracks = new File(folder, "tracks").listFiles((dir, name) -> name.endsWith(".mp3"));
        if (tracks == null)
            return new File[0];
        Arrays.sort(tracks);
        return tracks;
    }

    /** The track on air and how far into it the stream is, in bytes, by the time on air. */
    private Object[] onAir() {
        File[] tracks = tracks();
        long total = 0;
        for (File track : tracks)
            total += track.length();
        if (total == 0)
            return null;
        long position = (System.currentTimeMillis() - onAirSince) * BITRATE_KBPS / 8 % total;
        for (File track : tracks) {
            if (position < track.length())
                return new Object[]{track, position};
            position -= track.length();
        }
        return null;
    }

    private void serveStream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            distinctListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress()
                    + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE_KBPS));
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.sendResponseHeaders(200, 0);
            while (true) {
                Object[] onAir = onAir();
                if (onAir == null)
                    return;
                byte[] track = Files.readAllBytes(((File) onAir[0]).toPath());
                int from = (int) (long) (Long) onAir[1];
                int length = Math.min(track.length - from, BITRATE_KBPS * 1000 / 8);
                out.write(track, from, length);
                out.flush();
                Thread.sleep(length * 8L / BITRATE_KBPS);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away, or the server stopped
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }

    private void serveStatus(HttpExchange exchange) throws IOException {
        Object[] onAir = onAir();
        String song = onAir != null ? titleOf((File) onAir[0]) : "";
        String status;
        synchronized (this) {
            status = listeners + "," + (onAir != null ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS + ","
                    + distinctListeners.size() + "," + BITRATE_KBPS + "," + song;
        }
        send(exchange, 200, "text/html; charset=utf-8",
                ("<html><body>" + status + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    /** The text frames of a track's ID3v2 tag, such as TIT2 (title) and TLEN (length in ms). */
    public static Map<String, String> tagsOf(File track) throws IOException {
        Map<String, String> tags = new HashMap<>();
        byte[] data = Files.readAllBytes(track.toPath());
        if (data.length > 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
            int end = 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | (data[9] & 0x7f));
            for (int at = 10; at + 10 < Math.min(end, data.length); ) {
                String id = new String(data, at, 4, StandardCharsets.ISO_8859_1);
                int size = data[3] == 4
                        ? (data[at + 4] & 0x7f) << 21 | (data[at + 5] & 0x7f) << 14 | (data[at + 6] & 0x7f) << 7 | (data[at + 7] & 0x7f)
                        : (data[at + 4] & 0xff) << 24 | (data[at + 5] & 0xff) << 16 | (data[at + 6] & 0xff) << 8 | (data[at + 7] & 0xff);
                if (size <= 0)
                    break;
                if (id.startsWith("T") && size > 1) {
                    int encoding = data[at + 10];
                    tags.put(id, new String(data, at + 11, size - 1, encoding == 1 ? StandardCharsets.UTF_16
                            : encoding == 3 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1).replace("\0", "").trim());
                }
                at += 10 + size;
            }
        }
        return tags;
    }

    /** The title in a track's tag, or its file name when it has none. */
    static String titleOf(File track) throws IOException {
        return tagsOf(track).getOrDefault("TIT2", track.getName());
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
