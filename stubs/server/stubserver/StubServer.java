// Stand-in for the app's backend web service: the "svc2" API behind the app's *.example hosts, its
// billing pages and its photo host. Not the real service: a small replacement for tests, bound to
// 127.0.0.1:80 (http) and :443 (https), that computes every reply from stubs/server/data.json and
// the request (catalogue: Catalog; accounts, likes, reviews, bookings, orders: Shop).
// Run alone from the project root: java -cp <classes>:<org.json> stubserver.StubServer
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONObject;

public class StubServer {
    /** Host that the photo URLs of the data point at (in stubs/hosts and the certificate). */
    public static final String PHOTO_HOST = "photos.batamciti-stub.example";
    /** Password of stubs/server/stub.jks (key and store). */
    public static final String KEYSTORE_PASSWORD = "stubpass";

    /** A mail that send_order_detail composed; tests read {@link #OUTBOX}. */
    public record Mail(String to, String subject, String body) {}
    public static final List<Mail> OUTBOX = Collections.synchronizedList(new ArrayList<>());

    static Catalog catalog;
    static Shop shop;
    private static boolean started;
    private static volatile boolean offline;

    /** Starts both servers once per JVM; data and keystore are read from stubs/server (or -Dstubserver.dir). */
    public static synchronized void start() {
        if (started) return;
        try {
            File dir = new File(System.getProperty("stubserver.dir", "stubs/server"));
            String text = new String(Files.readAllBytes(new File(dir, "data.json").toPath()), StandardCharsets.UTF_8);
            catalog = new Catalog(new JSONObject(text));
            shop = new Shop(catalog);
            char[] pw = KEYSTORE_PASSWORD.toCharArray();
            KeyStore ks = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(new File(dir, "stub.jks"))) { ks.load(in, pw); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            InetAddress lo = InetAddress.getByName(System.getProperty("stubserver.ip", "127.0.0.1"));
            HttpServer http = HttpServer.create(new InetSocketAddress(lo, 80), 0);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            http.createContext("/", StubServer::handle);
            https.createContext("/", StubServer::handle);
            http.start();
            https.start();
            started = true;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start", e);
        }
    }

    /** Marks an order paid, as the billing service would after a payment; only tests call this. */
    public static synchronized boolean markPaid(long orderId) {
        return shop != null && shop.markPaid(orderId);
    }

    /** Sets the lists' page size, a setting of the server (0: the data file's); only tests call this. */
    public static synchronized void pageSize(int n) {
        catalog.pageSize = n > 0 ? n : catalog.data.optInt("page_size", 10);
    }

    /** Sets the SGD to IDR rate that the replies carry, a setting of the server (0: the data file's); only tests call this. */
    public static synchronized void rate(double r) {
        catalog.rate = r > 0 ? r : catalog.data.optDouble("rate_sgd_idr", 1);
    }

    /** Names and segments of the svc2 requests served, oldest first; tests read it. */
    public static final List<String> REQUESTS = Collections.synchronizedList(new ArrayList<>());

    /** The stored order (reply shape of user_order_place / user_order_travel_package), or null. */
    public static synchronized JSONObject order(long orderId) {
        return shop == null ? null : shop.orders.get(orderId);
    }

    /** While on, every request is refused (503), as when the service can't be reached; only tests call this. */
    public static void setOffline(boolean on) {
        offline = on;
    }

    public static void main(String[] args) {
        start();
        System.out.println("stand-in server on 127.0.0.1:80 and :443");
    }

    /** A reply with a status other than 200. */
    static final class Http extends RuntimeException {
        final int code; final Object body;
        Http(int code, Object body) { super(String.valueOf(code)); this.code = code; this.body = body; }
    }

    /** The request: decoded path segments after svc2/<name> (index 0 is the key or the millis) and form fields. */
    static final class Req {
        final String[] seg; final Map<String, String> form;
        Req(String[] seg, Map<String, String> form) { this.seg = seg; this.form = form; }
        String s(int i) { return i < seg.length ? seg[i] : ""; }
        long l(int i) { return num(s(i)).longValue(); }
        int i(int i) { return num(s(i)).intValue(); }
        double d(int i) { return num(s(i)); }
        String f(String k) { String v = form.get(k); return v == null ? "" : v.trim(); }
        static Double num(String v) {
            try { return Double.valueOf(v.trim().replace(',', '.')); } catch (RuntimeException e) { return 0.0; }
        }
    }

    static void handle(HttpExchange ex) {
        int code = 200;
        Object r;
        try {
            if (offline) throw new Http(503, "<html><body>offline</body></html>");
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host"));
            String[] parts = ex.getRequestURI().getRawPath().split("/", -1);
            int at = -1;
            for (int i = 0; i < parts.length - 1 && at < 0; i++) if (parts[i].equals("svc2")) at = i;
            if (host.startsWith(PHOTO_HOST)) {
                r = png(ex.getRequestURI().getPath());
            } else if (at < 0) {
                r = null;
            } else {
                String[] seg = new String[parts.length - at - 2];
                for (int i = 0; i < seg.length; i++)
                    seg[i] = URLDecoder.decode(parts[at + 2 + i].replace("+", "%2B"), StandardCharsets.UTF_8);
                Map<String, String> form = new HashMap<>();
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                for (String kv : body.split("&")) {
                    int eq = kv.indexOf('=');
                    if (eq > 0) form.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
                }
                Req req = new Req(seg, form);
                String name = parts[at + 1];
                REQUESTS.add(name + "/" + String.join("/", seg));
                synchronized (StubServer.class) {
                    r = catalog.get(name, req);
                    if (r == null) r = shop.get(name, req);
                }
            }
        } catch (Http h) {
            code = h.code;
            r = h.body;
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            r = "<html><body>error: " + e + "</body></html>";
        }
        if (r == null) { code = 404; r = "<html><body>not found</body></html>"; }
        String type = r instanceof byte[] ? "image/png" : r instanceof String ? "text/html; charset=utf-8"
                : "application/json; charset=utf-8";
        byte[] out = r instanceof byte[] ? (byte[]) r : r.toString().getBytes(StandardCharsets.UTF_8);
        try (OutputStream os = ex.getResponseBody()) {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(code, out.length);
            os.write(out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** A solid 8x8 PNG whose colour follows the path, made here (no image file). */
    static byte[] png(String path) throws Exception {
        int h = path.hashCode();
        byte[] raw = new byte[8 * (1 + 8 * 3)];
        for (int y = 0; y < 8; y++)
            for (int x = 0; x < 8; x++)
                for (int c = 0; c < 3; c++) raw[y * 25 + 1 + x * 3 + c] = (byte) (96 + ((h >> (c * 8)) & 0x7f));
        Deflater def = new Deflater();
        def.setInput(raw);
        def.finish();
        byte[] buf = new byte[512];
        int n = def.deflate(buf);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(o, "IHDR", new byte[] {0, 0, 0, 8, 0, 0, 0, 8, 8, 2, 0, 0, 0});
        chunk(o, "IDAT", java.util.Arrays.copyOf(buf, n));
        chunk(o, "IEND", new byte[0]);
        return o.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream o, String type, byte[] data) throws Exception {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(12 + data.length);
        b.putInt(data.length).put(type.getBytes(StandardCharsets.US_ASCII)).put(data);
        CRC32 crc = new CRC32();
        crc.update(b.array(), 4, 4 + data.length);
        b.putInt((int) crc.getValue());
        o.write(b.array());
    }
}
