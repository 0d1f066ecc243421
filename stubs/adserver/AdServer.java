// A stand-in for the ad service (dsp.adserver.example), NOT the real one: a plain local server
// that lets the SDK's code run. It answers from the request it gets and keeps no ads of its own.
//
// Run:  java stubs/adserver/AdServer.java PORT      In tests:  AdServer.start(0), useAsProxy(), stop()
// The SDK's URLs stay as they are: with http.proxyHost/http.proxyPort pointing here, requests arrive
// as "GET http://dsp.adserver.example/mob?... HTTP/1.1" and every link it writes uses that same host.
//
// GET  .../mob?p=P&num=N&format=F&w=W&h=H   (also the test server's /api/service/mob)
//      200 JSON {"refresh_time": 2*N, "banners": [N html banners, duration_time 2 s each]};
//      p=0 -> 204 (no banners for that placement); p=500 -> 500 (server error).
//      Banner n (1-based) gets action_type by n: 1 open_url, 2 store_picture, 3 play_video,
//      4 play_audio, 5 none (the link's type decides); 6-10 repeat that with inner_open false,
//      1-5 have inner_open true. Its markup names p, format, WxH and "n of N", and has the links
//      #click (/click, 302 to /landing), #image (/image.png), #video (/video.mp4), #audio (/audio.wav).
//      A /mob request that carries no cookie gets one: "adsrv=<count>".
// GET  /banner?p=P&a=NAME  by-URL mode (mad_url, setUrl): one banner's markup with the marker
//      <!-- __REDIRECT__NAME__ --> (NAME: URL (default), IMG, VIDEO, AUDIO, MAP, MAIL, TEL, SMS) and
//      a link fitting it; p=0 -> 204, p=500 -> 500.
// GET  /click?p=P&n=N[&to=/path]  302 with a relative Location: "to" if given, else /landing?p=P&n=N.
// GET  /landing  a landing page;  /image.png?w=W&h=H&n=N  a PNG made here;
//      /video.mp4 (video/mp4) and /audio.wav (audio/wav): small generated bodies.
// POST /android_sync  the app report: its body is logged to stdout and kept; 200.
// Everything else: 404.
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;

public class AdServer {
    /** One request as it came in: method, URI (absolute when sent through the proxy), Cookie header, body. */
    public record Request(String method, String uri, String cookie, String body) {}

    public static final String EMPTY_PLACEMENT = "0";
    public static final String ERROR_PLACEMENT = "500";
    public static final int BANNER_DURATION = 2; // seconds

    private static final String[] ACTIONS = {"open_url", "store_picture", "play_video", "play_audio", null};
    private static final Color[] COLORS = {new Color(0x1565C0), new Color(0x2E7D32), new Color(0xC62828),
            new Color(0x6A1B9A), new Color(0xEF6C00)};

    private final HttpServer server;
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private final AtomicInteger cookies = new AtomicInteger();

    private AdServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1; port 0 takes any free port. */
    public static AdServer start(int port) throws IOException {
        AdServer s = new AdServer(port);
        s.server.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Points this JVM's http proxy here, so the SDK's own http URLs reach this server. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
    }

    /** Stops the server and takes back the proxy setting of useAsProxy. */
    public void stop() {
        String port = String.valueOf(port());
        server.stop(0);
        if (port.equals(System.getProperty("http.proxyPort"))) {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    /** The requests received so far, oldest first. */
    public List<Request> requests() {
        return List.copyOf(requests);
    }

    /** The bodies of the report POSTs received so far. */
    public List<String> reports() {
        return requests.stream().filter(r -> "POST".equals(r.method()) && r.uri().contains("/android_sync"))
                .map(Request::body).toList();
    }

    public static void main(String[] args) throws IOException {
        AdServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("AdServer (stand-in) on 127.0.0.1:" + s.port() + "; use it as the http proxy");
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            URI uri = ex.getRequestURI();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(new Request(ex.getRequestMethod(), uri.toString(), ex.getRequestHeaders().getFirst("Cookie"), body));
            String path = uri.getPath() == null ? "/" : uri.getPath();
            Map<String, String> q = query(uri.getRawQuery());
            String base = "http://" + (uri.getAuthority() != null ? uri.getAuthority()
                    : ex.getRequestHeaders().getFirst("Host") != null ? ex.getRequestHeaders().getFirst("Host")
                    : "127.0.0.1:" + port());
            int status;
            if (path.endsWith("/mob")) {
                status = mob(ex, q, base);
            } else if (path.equals("/banner")) {
                status = byUrl(ex, q, base);
            } else if (path.equals("/click")) {
                String to = q.get("to");
                boolean own = to != null && to.startsWith("/") && !to.startsWith("//");
                ex.getResponseHeaders().set("Location", own ? to : "/landing?p=" + enc(q.get("p")) + "&n=" + enc(q.get("n")));
                ex.sendResponseHeaders(status = 302, -1);
            } else if (path.equals("/landing")) {
                status = send(ex, 200, "text/html; charset=utf-8", ("<html><body><h1>Landing page</h1><p>placement "
                        + html(q.get("p")) + ", banner " + html(q.get("n")) + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/image.png")) {
                status = send(ex, 200, "image/png", png(num(q.get("w"), 320), num(q.get("h"), 50), num(q.get("n"), 1)));
            } else if (path.equals("/video.mp4")) {
                status = send(ex, 200, "video/mp4", mp4());
            } else if (path.equals("/audio.wav")) {
                status = send(ex, 200, "audio/wav", wav());
            } else if (path.equals("/android_sync") && "POST".equals(ex.getRequestMethod())) {
                System.out.println("[AdServer] report: " + body);
                status = send(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
            } else {
                status = send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
            System.out.println("[AdServer] " + ex.getRequestMethod() + " " + uri + " -> " + status);
        } catch (RuntimeException e) {
            System.out.println("[AdServer] failed: " + e);
            throw e;
        }
    }

    private int mob(HttpExchange ex, Map<String, String> q, String base) throws IOException {
        String p = q.getOrDefault("p", EMPTY_PLACEMENT);
        Integer fail = placementStatus(ex, p);
        if (fail != null) {
            return fail;
        }
        int count = Math.max(1, num(q.get("num"), 1));
        String format = q.getOrDefault("format", "standard");
        int w = num(q.get("w"), 320), h = num(q.get("h"), 50);
        StringBuilder json = new StringBuilder("{\"refresh_time\":").append(count * BANNER_DURATION).append(",\"banners\":[");
        for (int n = 1; n <= count; n++) {
            String action = ACTIONS[(n - 1) % ACTIONS.length];
            boolean inner = (n - 1) / ACTIONS.length % 2 == 0;
            String label = "Placement " + p + ", " + format + " " + w + "x" + h + ", banner " + n + " of " + count;
            String links = "<a id=\"click\" href=\"" + base + "/click?p=" + enc(p) + "&amp;n=" + n + "\">open</a> "
                    + "<a id=\"image\" href=\"" + base + "/image.png?w=" + w + "&amp;h=" + h + "&amp;n=" + n + "\">image</a> "
                    + "<a id=\"video\" href=\"" + base + "/video.mp4\">video</a> "
                    + "<a id=\"audio\" href=\"" + base + "/audio.wav\">audio</a>";
            json.append(n > 1 ? "," : "").append("{\"api\":\"html\",")
                    .append(action != null ? "\"action_type\":\"" + action + "\"," : "")
                    .append("\"inner_open\":").append(inner).append(",\"duration_time\":").append(BANNER_DURATION)
                    .append(",\"src\":\"").append(jsonText(markup(base, w, h, n, label, links))).append("\"}");
        }
        json.append("]}");
        if (ex.getRequestHeaders().getFirst("Cookie") == null) {
            ex.getResponseHeaders().add("Set-Cookie", "adsrv=" + cookies.incrementAndGet() + "; Path=/");
        }
        return send(ex, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private int byUrl(HttpExchange ex, Map<String, String> q, String base) throws IOException {
        String p = q.getOrDefault("p", "1");
        Integer fail = placementStatus(ex, p);
        if (fail != null) {
            return fail;
        }
        String a = q.getOrDefault("a", "URL");
        String link = switch (a) {
            case "IMG" -> base + "/image.png?n=1";
            case "VIDEO" -> base + "/video.mp4";
            case "AUDIO" -> base + "/audio.wav";
            case "MAIL" -> "mailto:ads@adserver.example";
            case "TEL" -> "tel:+15550100";
            case "SMS" -> "sms:+15550100";
            default -> base + "/click?p=" + enc(p) + "&amp;n=1";
        };
        String label = "Placement " + p + ", by URL, action " + a;
        String page = "<!-- __REDIRECT__" + html(a) + "__ -->\n"
                + markup(base, 320, 50, 1, label, "<a id=\"click\" href=\"" + link + "\">open</a>");
        return send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    /** 204 for the placement without banners, 500 for the failing one, else null. */
    private static Integer placementStatus(HttpExchange ex, String p) throws IOException {
        if (EMPTY_PLACEMENT.equals(p)) {
            ex.sendResponseHeaders(204, -1);
            return 204;
        }
        if (ERROR_PLACEMENT.equals(p)) {
            return send(ex, 500, "text/plain", "Server error".getBytes(StandardCharsets.UTF_8));
        }
        return null;
    }

    private static String markup(String base, int w, int h, int n, String label, String links) {
        Color c = COLORS[(n - 1) % COLORS.length];
        return "<div style=\"width:" + w + "px;height:" + h + "px;overflow:hidden;background:#"
                + String.format("%06X", c.getRGB() & 0xFFFFFF) + ";color:#fff;font:11px sans-serif\">"
                + "<img src=\"" + base + "/image.png?w=" + Math.min(w, h) + "&amp;h=" + Math.min(w, h) + "&amp;n=" + n
                + "\" style=\"float:left;margin-right:4px\">"
                + "<div>" + html(label) + "</div><div>" + links + "</div></div>";
    }

    private static byte[] png(int w, int h, int n) throws IOException {
        w = Math.min(Math.max(w, 1), 2048);
        h = Math.min(Math.max(h, 1), 2048);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(COLORS[Math.floorMod(n - 1, COLORS.length)]);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.fillRect(w / 4, h / 4, w / 2, h / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** Just the file-type box of an MP4 file: enough for the content type and a player to open it. */
    private static byte[] mp4() {
        ByteBuffer b = ByteBuffer.allocate(24);
        b.putInt(24).put("ftypisom".getBytes(StandardCharsets.US_ASCII)).putInt(0x200)
                .put("isommp41".getBytes(StandardCharsets.US_ASCII));
        return b.array();
    }

    /** Half a second of a 440 Hz tone, 8 kHz 8-bit mono PCM. */
    private static byte[] wav() {
        int rate = 8000, samples = rate / 2;
        ByteBuffer b = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
        for (int i = 0; i < samples; i++) {
            b.put((byte) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / rate)));
        }
        return b.array();
    }

    private static int send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
        return status;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    private static int num(String s, int def) {
        try {
            return s == null ? def : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static String enc(String s) {
        return s == null ? "" : java.net.URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String html(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String jsonText(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
