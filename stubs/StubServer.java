/*
 * Stand-in, for manual runs only, for the two servers the app reaches on the network: a podcast
 * host and a live Shoutcast station. It serves one folder's audio files on loopback:
 *   /podcast/feed.xml  an RSS feed (iTunes tags) with one item per audio file, enclosures pointing at /files/
 *   /files/NAME        the file itself
 *   /live/stream       a live station: the folder's audio files one after another, in real time at
 *                      their bitrate, the same bytes to every listener; a listener joins at the next file
 *   /7.html            the station's Shoutcast status page: current listeners, status, peak, max,
 *                      unique listeners, bitrate, current title
 * Run: java stubs/StubServer.java <folder> [port]   (port 8765 by default)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class StubServer {
    static final Map<String, String> TYPES = Map.of("mp3", "audio/mpeg", "ogg", "audio/ogg", "oga", "audio/ogg",
            "wav", "audio/wav", "m4a", "audio/mp4", "aac", "audio/aac", "flac", "audio/flac",
            "png", "image/png", "jpg", "image/jpeg");
    static final int MAX_LISTENERS = 32;
    static final int TICKS_PER_SECOND = 4;

    static File folder;
    /** Each listener's queue of chunks, with its address. */
    static final Map<BlockingQueue<byte[]>, String> listeners = new ConcurrentHashMap<>();
    static final Set<BlockingQueue<byte[]>> joining = ConcurrentHashMap.newKeySet();
    static volatile String title = "";
    static volatile int bitrate;
    static volatile String type = "audio/mpeg";
    static volatile int peak;

    public static void main(String[] args) throws Exception {
        if (args.length < 1 || !new File(args[0]).isDirectory()) {
            System.err.println("usage: java stubs/StubServer.java <folder> [port]");
            System.exit(2);
        }
        folder = new File(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/podcast/feed.xml", StubServer::feed);
        server.createContext("/files/", StubServer::file);
        server.createContext("/live/stream", StubServer::listen);
        server.createContext("/7.html", StubServer::status);
        Thread station = new Thread(StubServer::broadcast, "station");
        station.setDaemon(true);
        station.start();
        server.start();
        System.out.println("Serving " + folder + " on http://127.0.0.1:" + port
                + "/ (podcast/feed.xml, files/NAME, live/stream, 7.html)");
    }

    static List<File> files(boolean audio) {
        File[] all = folder.listFiles(f -> f.isFile() && isAudio(f) == audio && TYPES.containsKey(extension(f)));
        List<File> list = new ArrayList<>(Arrays.asList(all == null ? new File[0] : all));
        list.sort(null);
        return list;
    }

    static String extension(File file) {
        String name = file.getName();
        return name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    }

    static boolean isAudio(File file) {
        return TYPES.getOrDefault(extension(file), "").startsWith("audio/");
    }

    static String baseName(File file) {
        String name = file.getName();
        return name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
    }

    static String url(String base, File file) {
        try {
            return xml(base + new java.net.URI(null, null, "/files/" + file.getName(), null).toASCIIString());
        } catch (java.net.URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static void feed(HttpExchange exchange) throws IOException {
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        SimpleDateFormat date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n<channel>\n");
        rss.append("<title>").append(xml(folder.getName())).append("</title>\n<link>").append(base)
                .append("/</link>\n<description>The audio files of ").append(xml(folder.getName()))
                .append("</description>\n<itunes:author>StubServer</itunes:author>\n");
        for (File image : files(false)) {
            String url = url(base, image);
            rss.append("<image><url>").append(url).append("</url><title>").append(xml(folder.getName()))
                    .append("</title><link>").append(base).append("/</link></image>\n<itunes:image href=\"")
                    .append(url).append("\"/>\n");
            break;
        }
        for (File audio : files(true)) {
            String url = url(base, audio);
            rss.append("<item>\n<title>").append(xml(baseName(audio))).append("</title>\n<description>")
                    .append(xml(audio.getName())).append("</description>\n<guid>").append(url)
                    .append("</guid>\n<pubDate>").append(date.format(new Date(audio.lastModified())))
                    .append("</pubDate>\n<enclosure url=\"").append(url).append("\" length=\"").append(audio.length())
                    .append("\" type=\"").append(TYPES.get(extension(audio))).append("\"/>\n</item>\n");
        }
        rss.append("</channel>\n</rss>\n");
        send(exchange, 200, "application/rss+xml; charset=utf-8", rss.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        File file = new File(folder, name);
        if (name.contains("/") || !file.isFile() || !TYPES.containsKey(extension(file))) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", TYPES.get(extension(file)));
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            if (!"HEAD".equals(exchange.getRequestMethod()))
                Files.copy(file.toPath(), out);
        }
    }

    static void status(HttpExchange exchange) throws IOException {
        Set<String> unique = new HashSet<>(listeners.values());
        String body = listeners.size() + "," + (files(true).isEmpty() ? 0 : 1) + "," + peak + "," + MAX_LISTENERS
                + "," + unique.size() + "," + bitrate + "," + title;
        String page = "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + body
                + "</body></html>";
        send(exchange, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
    }

    /** Streams the station to one listener until it hangs up. */
    static void listen(HttpExchange exchange) throws IOException {
        if (listeners.size() >= MAX_LISTENERS) {
            send(exchange, 503, "text/plain", "Station full".getBytes(StandardCharsets.UTF_8));
            return;
        }
        BlockingQueue<byte[]> queue = new ArrayBlockingQueue<>(TICKS_PER_SECOND * 10);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("icy-name", folder.getName());
        exchange.sendResponseHeaders(200, 0);
        listeners.put(queue, exchange.getRemoteAddress().getAddress().getHostAddress());
        joining.add(queue);
        peak = Math.max(peak, listeners.size());
        try (OutputStream out = exchange.getResponseBody()) {
            for (;;) {
                byte[] chunk = queue.poll(30, TimeUnit.SECONDS);
                if (chunk == null)
                    break;
                out.write(chunk);
                out.flush();
            }
        } catch (IOException | InterruptedException hungUp) {
        } finally {
            listeners.remove(queue);
            joining.remove(queue);
        }
    }

    /** Plays the folder's audio files in turn, in real time, to every listener at once. */
    static void broadcast() {
        for (;;) {
            List<File> playlist = files(true);
            if (playlist.isEmpty())
                sleep(1000);
            for (File track : playlist) {
                try (InputStream in = Files.newInputStream(track.toPath())) {
                    title = baseName(track);
                    bitrate = bitrateOf(track);
                    type = TYPES.get(extension(track));
                    joining.clear();
                    byte[] chunk = new byte[Math.max(1, bitrate * 1000 / 8 / TICKS_PER_SECOND)];
                    long next = System.currentTimeMillis();
                    for (int n; (n = in.readNBytes(chunk, 0, chunk.length)) > 0; ) {
                        byte[] copy = Arrays.copyOf(chunk, n);
                        for (BlockingQueue<byte[]> queue : listeners.keySet())
                            if (!joining.contains(queue))
                                queue.offer(copy);
                        next += 1000 / TICKS_PER_SECOND;
                        sleep(next - System.currentTimeMillis());
                    }
                } catch (IOException e) {
                    System.err.println(track + ": " + e);
                }
            }
        }
    }

    static void sleep(long millis) {
        try {
            if (millis > 0)
                Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The file's bitrate in kbit/s, from its header: an Ogg Vorbis identification header's nominal
     * bitrate, a WAV header's byte rate or an MPEG-1 Layer III frame header; 128 when none says.
     */
    static int bitrateOf(File file) throws IOException {
        byte[] head = new byte[4096];
        int length;
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            length = in.read(head);
        }
        String text = new String(head, 0, Math.max(length, 0), StandardCharsets.ISO_8859_1);
        int vorbis = text.indexOf("\u0001vorbis");
        if (vorbis >= 0 && vorbis + 24 <= length)
            return Math.max(1, littleEndian(head, vorbis + 20) / 1000);
        if (text.startsWith("RIFF") && length >= 32)
            return Math.max(1, littleEndian(head, 28) * 8 / 1000);
        int[] kbps = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        for (int i = text.startsWith("ID3") ? 10 + syncsafe(head) : 0; i + 2 < length; i++)
            if ((head[i] & 0xff) == 0xff && (head[i + 1] & 0xfe) == 0xfa && (head[i + 2] & 0xff) >> 4 < 15
                    && (head[i + 2] & 0xff) >> 4 > 0)
                return kbps[(head[i + 2] & 0xff) >> 4];
        return 128;
    }

    static int littleEndian(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
    }

    static int syncsafe(byte[] b) {
        return (b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | (b[9] & 0x7f);
    }
}
