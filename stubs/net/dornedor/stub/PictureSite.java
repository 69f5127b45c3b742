// Stand-in for the picture site (www.pixiv.net and its image host i.pximg.net), which these
// machines can't reach: a small HTTP server (the JDK's com.sun.net.httpserver) on a free loopback
// port, and a DnsServer that answers for its hosts. install() starts both and points the app at
// them through its settings: ImageLoader.origins (the site's origins → this server) and
// DnsServerSelector.localServer (every DNS lookup → the DnsServer).
//
// It holds artworks (id, title, page count, upload date) and computes each answer from them:
//   GET /touch/ajax/illust/details?illust_id=<id>
//       -> {"error":false,"message":"","body":{"illust_details":{"id","title","page_count",
//           "original_urls":["https://i.pximg.net/img-original/img/<date>/<id>_p<n>.png",…]}}}
//          unknown id: 404 {"error":true,"message":"not found","body":[]}
//   GET [/c/<size>]/img-master|img-original/img/<date>/<id>_p<n>[_<suffix>].<ext>
//       -> a PNG of one colour computed from id and page: 240×160 (original), 120×80 (master),
//          60×40 (/c/ thumbnails); 404 for an artwork, date or page it doesn't hold
package net.dornedor.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import net.dornedor.DnsServerSelector;
import net.dornedor.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PictureSite {
    public static final String[] HOSTS = {"www.pixiv.net", "i.pximg.net"};
    public static final String DATE = "2020/05/04/12/00/00";
    private static final Pattern IMAGE = Pattern.compile(
            "/(c/[^/]+/)?img-(master|original)/img/(\\d+/\\d+/\\d+/\\d+/\\d+/\\d+)/(\\d+)_p(\\d+)[^/]*");

    private static final class Artwork {
        final String title;
        final int pages;

        Artwork(String title, int pages) {
            this.title = title;
            this.pages = pages;
        }
    }

    private final Map<String, Artwork> artworks = new ConcurrentHashMap<>();
    private final HttpServer server;
    public final DnsServer dns;

    private PictureSite() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
        dns = new DnsServer(HOSTS);
    }

    /** Starts the site and its DNS server and points the app's settings at them. */
    public static PictureSite install() throws IOException {
        PictureSite site = new PictureSite();
        for (String host : HOSTS)
            for (String scheme : new String[]{"http://", "https://"})
                ImageLoader.origins.put(scheme + host, "http://" + host + ":" + site.port());
        DnsServerSelector.localServer = site.dns.address();
        return site;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void addArtwork(String id, String title, int pages) {
        artworks.put(id, new Artwork(title, pages));
    }

    /** The URL of a page's image as the site's pages show it. */
    public static String imageUrl(String id, int page) {
        return "https://i.pximg.net/img-master/img/" + DATE + "/" + id + "_p" + page + "_master1200.jpg";
    }

    public static String originalUrl(String id, int page) {
        return "https://i.pximg.net/img-original/img/" + DATE + "/" + id + "_p" + page + ".png";
    }

    public void stop() {
        server.stop(0);
        dns.stop();
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        Matcher image = IMAGE.matcher(path);
        if (path.equals("/touch/ajax/illust/details") && query != null && query.startsWith("illust_id=")) {
            String id = query.substring("illust_id=".length());
            Artwork artwork = artworks.get(id);
            JSONObject answer = new JSONObject();
            try {
                if (artwork == null) {
                    answer.put("error", true).put("message", "not found").put("body", new JSONArray());
                } else {
                    JSONArray originals = new JSONArray();
                    for (int page = 0; page < artwork.pages; page++)
                        originals.put(originalUrl(id, page));
                    answer.put("error", false).put("message", "").put("body", new JSONObject().put("illust_details",
                            new JSONObject().put("id", id).put("title", artwork.title).put("page_count", artwork.pages)
                                    .put("original_urls", originals)));
                }
            } catch (Exception e) {
                throw new IOException(e);
            }
            send(exchange, artwork == null ? 404 : 200, "application/json; charset=utf-8",
                    answer.toString().getBytes(StandardCharsets.UTF_8));
        } else if (image.matches() && artworks.containsKey(image.group(4)) && image.group(3).equals(DATE)
                && Integer.parseInt(image.group(5)) < artworks.get(image.group(4)).pages) {
            int scale = image.group(1) != null ? 1 : image.group(2).equals("master") ? 2 : 4;
            int colour = (image.group(4) + "_p" + image.group(5)).hashCode() & 0xffffff;
            send(exchange, 200, "image/png", png(60 * scale, 40 * scale, colour));
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A PNG of one colour (0xRRGGBB). */
    static byte[] png(int width, int height, int colour) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(pixels)) {
            byte[] row = new byte[1 + 3 * width];
            for (int x = 0; x < width; x++) {
                row[1 + 3 * x] = (byte) (colour >> 16);
                row[2 + 3 * x] = (byte) (colour >> 8);
                row[3 + 3 * x] = (byte) colour;
            }
            for (int y = 0; y < height; y++)
                deflater.write(row);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(new byte[]{8, 2, 0, 0, 0}).array());
        chunk(png, "IDAT", pixels.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        png.write(ByteBuffer.allocate(4).putInt(data.length).array());
        png.write(typeBytes);
        png.write(data);
        png.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
