// Stand-in for the public DNS servers the app's proxy names (fixed IP addresses no run may call):
// a UDP DNS server on a free loopback port that answers A queries for the hosts it is given with
// 127.0.0.1, other query types for them with no records, and any other name with NXDOMAIN.
// PictureSite.install() points DnsServerSelector.localServer at it.
package net.dornedor.stub;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class DnsServer {
    private final Set<String> hosts;
    private final DatagramSocket socket;

    public DnsServer(String... hosts) throws IOException {
        this.hosts = new HashSet<>(Arrays.asList(hosts));
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        Thread thread = new Thread(this::serve, "DnsServer");
        thread.setDaemon(true);
        thread.start();
    }

    public InetSocketAddress address() {
        return (InetSocketAddress) socket.getLocalSocketAddress();
    }

    public void stop() {
        socket.close();
    }

    private void serve() {
        byte[] buffer = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket query = new DatagramPacket(buffer, buffer.length);
                socket.receive(query);
                byte[] answer = answer(Arrays.copyOf(query.getData(), query.getLength()));
                socket.send(new DatagramPacket(answer, answer.length, query.getSocketAddress()));
            } catch (IOException | RuntimeException e) {
                // a closed socket ends the loop; a malformed query is dropped
            }
        }
    }

    private byte[] answer(byte[] query) {
        // The question: its name's labels from byte 12, then type and class.
        StringBuilder name = new StringBuilder();
        int at = 12;
        for (int length; (length = query[at] & 0xff) != 0; at += length + 1)
            name.append(name.length() == 0 ? "" : ".").append(new String(query, at + 1, length));
        int type = ((query[at + 1] & 0xff) << 8) | (query[at + 2] & 0xff);
        int questionEnd = at + 5;
        boolean known = hosts.contains(name.toString().toLowerCase(Locale.ROOT));
        boolean address = known && type == 1;
        ByteBuffer answer = ByteBuffer.allocate(questionEnd + 16);
        answer.put(query, 0, 2).putShort((short) (known ? 0x8180 : 0x8183))
                .putShort((short) 1).putShort((short) (address ? 1 : 0)).putShort((short) 0).putShort((short) 0)
                .put(query, 12, questionEnd - 12);
        if (address)
            answer.putShort((short) 0xc00c).putShort((short) 1).putShort((short) 1).putInt(60).putShort((short) 4)
                    .put(new byte[]{127, 0, 0, 1});
        return Arrays.copyOf(answer.array(), answer.position());
    }
}
