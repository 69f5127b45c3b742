package net.dornedor;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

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
            socket.getOutputStream().write(("GET http://www.pixiv.net/touch/ajax/illust/details?illust_id=100 HTTP/1.1\r\n"
                    + "Host: www.pixiv.net\r\nUser-Agent: WebView\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            String answer = readAnswer(socket.getInputStream());
            assertTrue(answer, answer.startsWith("HTTP/1.1 200"));
            assertTrue(answer, answer.contains(PictureSite.originalUrl("100", 1).replace("/", "\\/")));
        }
    }

    @Test
    public void connectTunnelsToTheSiteFoundThroughTheDnsSetting() throws IOException {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), ImageLoader.instance.port)) {
            socket.getOutputStream().write(("CONNECT www.pixiv.net:" + rule.site.port() + " HTTP/1.1\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            assertTrue(readAnswer(socket.getInputStream()).startsWith("HTTP/1.1 200"));
            socket.getOutputStream().write(("GET /img-original/img/" + PictureSite.DATE + "/100_p1.png HTTP/1.1\r\n"
                    + "Host: i.pximg.net\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            String answer = readAnswer(socket.getInputStream());
            assertTrue(answer, answer.startsWith("HTTP/1.1 200") && answer.contains("\r\n\r\n\u0089PNG"));
        }
    }

    /** One answer: the head, and as many body bytes as its Content-Length says. */
    private static String readAnswer(InputStream in) throws IOException {
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        while (!answer.toString("ISO-8859-1").endsWith("\r\n\r\n"))
            answer.write(in.read());
        String head = answer.toString("ISO-8859-1");
        int at = head.toLowerCase().indexOf("content-length:");
        int length = at < 0 ? 0 : Integer.parseInt(head.substring(at + 15, head.indexOf('\r', at)).trim());
        for (int i = 0; i < length; i++)
            answer.write(in.read());
        return answer.toString("ISO-8859-1");
    }
}
