/*
 * Exercises the local proxy, ImageLoader, over loopback sockets. SiteRule restarts the proxy and
 * the picture site for every test. Most tests write raw HTTP/1.1 by hand: GETs with absolute URLs,
 * and CONNECT tunnels followed by a request in the tunnel. readAnswer parses one reply by reading
 * up to the blank line and then Content-Length body bytes. Other tests use a bare ServerSocket as
 * the far end, to watch the proxy close its side when the client resets or leaves mid-body. One
 * test builds an HTTPS client that trusts only the proxy's certificate, and one drives BodyBuffer
 * directly.
 */
package net.dornedor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.http.X509TrustManagerExtensions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import net.dornedor.stub.PictureSite;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
    @Rule
    public final SiteRule rule = new SiteRule();

    @Test
    public void httpRequestGoesThroughTheProxyToTheSite() throws IOException {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), ImageLoader.instance.port)) {
            // The request target is in absolute form, as clients address an HTTP proxy.
            socket.getOutputStream().write(("GET http://www.pixiv.net/touch/ajax/illust/details?illust_id=100 HTTP/1.1\r\n"
                    + "Host: www.pixiv.net\r\nUser-Agent: WebView\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            String answer = readAnswer(socket.getInputStream());
            assertTrue(answer, answer.startsWith("HTTP/1.1 200"));
            // The body escapes "/" as "\/", as JSON may do, so the expected URL is escaped the
            // same way before the search.
            assertTrue(answer, answer.contains(PictureSite.originalUrl("100", 1).replace("/", "\\/")));
        }
    }

    @Test
    public void connectTunnelsToTheSiteFoundThroughTheDnsSetting() throws IOException {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), ImageLoader.instance.port)) {
            // The port is the local site's. A 200 reply followed by the PNG shows that the proxy
            // resolved the host name to the local site.
            socket.getOutputStream().write(("CONNECT www.pixiv.net:" + rule.site.port() + " HTTP/1.1\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            assertTrue(readAnswer(socket.getInputStream()).startsWith("HTTP/1.1 200"));
            // After the 200 reply the same socket carries the tunneled request. It is plain HTTP
            // because the site is reached without TLS on this port.
            socket.getOutputStream().write(("GET /img-original/img/" + PictureSite.DATE + "/100_p1.png HTTP/1.1\r\n"
                    + "Host: i.pximg.net\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            String answer = readAnswer(socket.getInputStream());
            // A body starting with byte 0x89 and then "PNG" is the PNG file signature.
            assertTrue(answer, answer.startsWith("HTTP/1.1 200") && answer.contains("\r\n\r\n\u0089PNG"));
        }
    }

    @Test
    public void connectToAHostJustShownGoesThroughTheProxysTlsServer() throws Exception {
        // Marks the host as just shown. Per the test's name, a CONNECT to that host is then
        // answered by the proxy's own TLS server.
        ImageLoader.recordHostTime("i.pximg.net");
        // The trust store holds only the proxy's certificate, so the handshake succeeds only if
        // the proxy, not the site, ends the TLS connection.
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("proxy", TrustManagerWrapper.proxyCertificate);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, trust.getTrustManagers(), null);
        // Opening an HTTPS URL through an HTTP proxy makes HttpsURLConnection send a CONNECT
        // first.
        HttpsURLConnection connection = (HttpsURLConnection) new URL(PictureSite.originalUrl("100", 1)).openConnection(
                new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), ImageLoader.instance.port)));
        connection.setSSLSocketFactory(client.getSocketFactory());
        assertEquals(200, connection.getResponseCode());
        byte[] body = connection.getInputStream().readAllBytes();
        assertEquals("\u0089PNG", new String(body, 0, 4, StandardCharsets.ISO_8859_1));
    }

    @Test
    public void theWebViewsCheckAcceptsTheProxysCertificateAndRefusesAnotherSelfSignedOne() throws Exception {
        FallbackTrustManager platform = new FallbackTrustManager();
        // Wraps the platform trust manager the way the WebView check does.
        TrustManagerWrapper check = new TrustManagerWrapper(platform, new X509TrustManagerExtensions(platform));
        X509Certificate[] proxy = {TrustManagerWrapper.proxyCertificate};
        // The proxy's certificate is accepted, and the returned chain is that one certificate.
        assertEquals(List.of(proxy), check.checkServerTrusted(proxy, "RSA", "i.pximg.net"));
        X509Certificate[] other = {(X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(getClass().getResourceAsStream("other.pem"))};
        // Another self-signed certificate, read from the resource other.pem, must be refused with
        // CertificateException.
        assertThrows(CertificateException.class, () -> check.checkServerTrusted(other, "EC", "i.pximg.net"));
    }

    @Test
    public void aClientThatEndsItsConnectionAfterItsRequestIsClosedToo() throws IOException {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), ImageLoader.instance.port)) {
            socket.getOutputStream().write(("GET http://www.pixiv.net/touch/ajax/illust/details?illust_id=100 HTTP/1.1\r\n"
                    + "Host: www.pixiv.net\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            assertTrue(readAnswer(socket.getInputStream()).startsWith("HTTP/1.1 200"));
            // Half-closes the connection after one complete reply. The proxy must close its side
            // too: read returns -1, whereas the 5 s timeout would throw instead.
            socket.shutdownOutput();
            socket.setSoTimeout(5000);
            assertEquals(-1, socket.getInputStream().read());
        }
    }

    @Test
    public void aTunnelResetByTheClientIsClosedTowardsTheSite() throws IOException {
        // Port 0 picks a free port and the backlog is 1. This socket plays the site at the far end
        // of the tunnel.
        try (ServerSocket site = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            site.setSoTimeout(5000);
            Socket client = new Socket(InetAddress.getLoopbackAddress(), ImageLoader.instance.port);
            client.getOutputStream().write(("CONNECT www.pixiv.net:" + site.getLocalPort() + " HTTP/1.1\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            assertTrue(readAnswer(client.getInputStream()).startsWith("HTTP/1.1 200"));
            try (Socket upstream = site.accept()) {
                client.setSoLinger(true, 0); // closing now resets the connection
                client.close();
                upstream.setSoTimeout(5000);
                // -1 means the proxy closed its upstream connection after the client's reset. If
                // it did not, the timeout throws and the test fails.
                assertEquals(-1, upstream.getInputStream().read());
            }
        }
    }

    @Test
    public void aClientGoneDuringTheBodyEndsTheSitesConnection() throws IOException {
        try (ServerSocket site = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket client = new Socket(InetAddress.getLoopbackAddress(), ImageLoader.instance.port)) {
            site.setSoTimeout(5000);
            // The URL targets the bare ServerSocket, so the proxy's forwarded GET lands on this
            // socket.
            client.getOutputStream().write(("GET http://127.0.0.1:" + site.getLocalPort() + "/1_p0.png HTTP/1.1\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            try (Socket upstream = site.accept()) {
                // Consumes the proxy's forwarded request head. It has no Content-Length, so no
                // body is read.
                readAnswer(upstream.getInputStream());
                // Promises 1,000,000 body bytes but sends none yet, so the proxy is mid-body when
                // the client goes.
                upstream.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\nContent-Length: 1000000\r\n\r\n")
                        .getBytes(StandardCharsets.ISO_8859_1));
                // 'H' is the first byte of the status line, so the proxy has passed the head on.
                assertEquals('H', client.getInputStream().read());
                client.setSoLinger(true, 0);
                client.close();
                // The site goes on sending until the proxy, failing to pass a piece on, ends its connection.
                upstream.setSoTimeout(100);
                boolean closed = false;
                // Runs at most 50 rounds, about 5 s at 100 ms per read. End of stream or an
                // IOException counts as closed, while a timeout means still open, so the loop
                // tries again.
                for (int i = 0; i < 50 && !closed; i++) {
                    try {
                        upstream.getOutputStream().write(new byte[1000]);
                        closed = upstream.getInputStream().read() < 0;
                    } catch (SocketTimeoutException e) {
                    } catch (IOException e) {
                        closed = true;
                    }
                }
                assertTrue(closed);
            }
        }
    }

    @Test
    public void aCachedFileBodyIsSentWholeAfterAWriteFailed() throws IOException {
        ImageLoader.BodyBuffer body = ImageLoader.instance.new BodyBuffer(-1);
        byte[] bytes = new byte[10000];
        // Bytes repeat 0 to 255, so a lost, doubled or shifted byte would change the result.
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) i;
        body.writeBytes(bytes);
        // After closeFile the body is read back from its cache file, which the test's name refers
        // to.
        body.closeFile();
        // A sink that fails on the first byte. writeTo must pass the IOException on.
        assertThrows(IOException.class, () -> body.writeTo(new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("gone");
            }
        }));
        ByteArrayOutputStream again = new ByteArrayOutputStream();
        // The second writeTo must still send all 10,000 bytes from the start, so a failed write
        // must not use up the cached body.
        body.writeTo(again);
        assertArrayEquals(bytes, again.toByteArray());
        body.deleteFile();
    }

    /** One answer: the head, and as many body bytes as its Content-Length says. */
    private static String readAnswer(InputStream in) throws IOException {
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        // Reads one byte at a time until the head ends with CRLF CRLF.
        while (!answer.toString("ISO-8859-1").endsWith("\r\n\r\n"))
            answer.write(in.read());
        String head = answer.toString("ISO-8859-1");
        // The header is found without regard to case. The 15 below is the length of
        // "content-length:".
        int at = head.toLowerCase().indexOf("content-length:");
        // With no Content-Length no body is read, as for the 200 reply to a CONNECT.
        int length = at < 0 ? 0 : Integer.parseInt(head.substring(at + 15, head.indexOf('\r', at)).trim());
        for (int i = 0; i < length; i++)
            answer.write(in.read());
        return answer.toString("ISO-8859-1");
    }
}
