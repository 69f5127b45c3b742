/*
 * Runs a loopback proxy for the app's own web traffic. The thread's run() and sslAcceptThread
 * accept plain and TLS connections and hand each one to a ClientHandler on the shared executor. A
 * CONNECT either becomes a raw tunnel to its target or is looped back into the TLS server, with
 * the client's source port recorded in connectPorts so that the decrypted requests learn their
 * origin. Other requests are split by RequestParser into header lines and a BodyBuffer;
 * handleRequest then consults hostChecker and the host rules, forwards through one of two OkHttp
 * clients that use their own DNS, and may keep the reply in the static LRU cache. startProxy must
 * run before anything that needs instance, port or cacheDir.
 */
package net.dornedor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ProxyInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.ArrayMap;
import android.util.LruCache;
import android.util.Pair;

import com.google.android.gms.common.util.ArrayUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import okhttp3.ConnectionPool;
import okhttp3.Dns;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.http.HttpMethod;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.TextParseException;

/**
 * The thread itself is the accept loop of the plain HTTP server; its run() begins only when
 * startServers calls start().
 */
public final class ImageLoader extends Thread {
    /**
     * Decides per request how handleRequest serves it. Null gets an empty 200 reply. True sends a
     * request that has no host rule to requestHandler, and false forwards it unchanged through
     * plainClient. HTTPS hosts that match a host rule go through verifyingClient whenever the
     * answer is non-null.
     */
    public interface HostChecker {
        Boolean check(final String host, final String url);
	}

	public interface RequestHandler {
		boolean handle(final String home, final List<String> headerLines,
                       final BodyBuffer body, final OutputStream out);
	}

    /**
     * openSink receives the status code, the last segment of the request path and the
     * Content-Length (-1 when none was sent), and returns where the body goes, or null to discard
     * it. finish is what forwardRequest runs when the request fails or no status code can be read
     * from the reply.
     */
    public interface ResponseSink {
		OutputStream openSink(final int code, final String name, final long length);
		void finish();
	}

	/**
	 * done &lt; 0 means failure and done == total the end (total is -1 while the length is unknown);
	 * returning false cancels the download.
	 */
	public interface ProgressListener {
		boolean onProgress(final long done, final long total);
	}

	/**
	 * Collects a request or response body. It uses a byte array sized up front when the expected
	 * length is known and small, and otherwise a temp file in cacheDir whose name starts with
	 * "fbb" and ends with "tmp", the pattern that cleanTempFiles removes. size counts the bytes
	 * written so far in either mode.
	 */
	public final class BodyBuffer {
        File file = null;
        byte[] memory = null;
        private FileOutputStream fileStream;
        int size = 0;

        /**
         * A size from 0 to MEMORY_BUFFER_LIMIT gets an array of exactly that length. A negative
         * size means the length is unknown; that, or anything larger, goes straight to a file.
         */
        BodyBuffer(int size)
                throws IOException
        {
            if (size <= MEMORY_BUFFER_LIMIT && size >= 0) {
                memory = new byte[size];
            } else {
                openTempFile();
            }
        }

        /**
         * deleteOnExit only covers a normal VM exit, so cleanTempFiles also sweeps the directory
         * when the proxy starts.
         */
        private void openTempFile()
                throws IOException
        {
            file = File.createTempFile("fbb", "tmp",
                    cacheDir);
            file.deleteOnExit();
            fileStream = new FileOutputStream(file);
        }

        /**
         * Moves the array's contents into a new temp file. The call to writeBytes already runs in
         * file mode and adds size a second time, so the shift halves it back: 100 buffered bytes
         * become 200 after the write and 100 after the shift. Once memory is null, writeTo and
         * toRequestBody read the file instead.
         */
        final void spillToFile()
                throws IOException
        {
            if (file != null) {
                return;
            }
            openTempFile();
            writeBytes(memory, size);
            size >>= 1;
            memory = null;
        }

        final void writeBytes(final byte[] bytes)
                throws IOException
        {
            writeBytes(bytes, bytes.length);
        }

        /**
         * The loop runs at most twice: a write that fits is copied into the array, and one that
         * doesn't spills and then lands in the file. With an 8192-byte array holding 8000 bytes, a
         * 500-byte write spills the 8000 and appends the 500, leaving size at 8500.
         */
        final void writeBytes(final byte[] bytes, final int length)
                throws IOException
        {
            while (file == null) {
                int newSize = size + length;
                byte[] newMemory = memory;

                if (newSize <= newMemory.length) {
                    System.arraycopy(bytes, 0, newMemory, size, length);
                    size = newSize;
                    return;
                }

                spillToFile();
            }

            fileStream.write(bytes, 0, length);
            size += length;
        }

        /**
         * Ends writing to the file, and a later write in file mode would then throw. Memory mode
         * has no stream and is unaffected.
         */
        final void closeFile()
                throws IOException
        {
            if (fileStream != null) {
                fileStream.close();
            }
        }

        /**
         * Afterwards writeTo writes nothing and toRequestBody returns null, while size keeps its
         * value.
         */
        final void deleteFile() {
            if (file != null) {
                file.delete();
            }
            if (memory != null) {
                memory = null;
            }
        }

        /**
         * No media type is set. The file branch is read when OkHttp sends the body, so the file
         * must not be deleted before the call has run.
         */
        final RequestBody toRequestBody() {
            if (memory != null) {
                return RequestBody.create(null, memory, 0, size);
            }
            if (file != null) {
                return RequestBody.create(null, file);
            }
            return null;
        }

        /**
         * Writes the buffered bytes in order; when both the array and the file are gone, it writes
         * nothing.
         */
        public final void writeTo(final OutputStream stream)
                throws IOException
        {
            if (memory != null) {
                stream.write(memory, 0, size);
                return;
            }
            if (file != null) {
                InputStream in = new FileInputStream(file);
                int len;
                // In file mode the copy buffer is local, so memory stays null and every call,
                // concurrent or after a failed write, takes the file branch.
                byte[] buffer = new byte[8192];
                try {
                    while ((len = in.read(buffer)) > 0) {
                        stream.write(buffer, 0, len);
                    }
                } finally {
                    in.close();
                }
            }
        }
	}

	/**
	 * getBuffer exposes the internal array without copying it. Only the first size() bytes are
	 * valid, and the array is replaced when the stream grows.
	 */
	final class HeaderBuffer extends ByteArrayOutputStream {
		final byte[] getBuffer() {
			return buf;
		}
	}

	/**
	 * Splits a byte stream of HTTP/1.1 requests, possibly several in a row on one connection, and
	 * hands each complete request to handler. remainingLength drives the state: 0 waits for a
	 * request line. A negative value means headers are being read and holds -(Content-Length + 1),
	 * so -1 stands for "no length yet". A positive value means the body is being read and holds
	 * Content-Length + 1. For example, Content-Length: 10 gives -11 in the headers and 11 in the
	 * body.
	 */
	final class RequestParser {
        /**
         * Bytes received but not yet used: a partial line, or data that arrived after a body and
         * begins the next request.
         */
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        /**
         * Origin taken from an absolute request URL; it is passed to handler as home and cleared
         * after each request.
         */
        String connectHost = null;
        /**
         * Set on the first failure; every later feed is ignored.
         */
        boolean done = false;

        BodyBuffer bodyBuffer = null;
        RequestHandler handler;
        List<String> headerLines = new ArrayList<>();

        Runnable onFail;
        /**
         * Position in pending where the next scan for a CR LF pair starts.
         */
        int scanOffset = 0;

        int remainingLength = 0;

		RequestParser(final RequestHandler handler,
                      final Runnable onFail) {
            this.handler = handler;
			this.onFail = onFail;
		}

		/**
		 * Takes the next bytes from the connection. It returns when more data is needed, and it
		 * may handle several pipelined requests in one call. Exceptions from the body buffer or
		 * from a non-numeric Content-Length propagate to the caller.
		 */
		final void feed(byte[] bytes, int length)
                throws IOException
        {
            if (done) {
                return;
            }

            if (length <= 0) {
                return;
            }

            if (bodyBuffer == null) {
                // Step back one byte so a CRLF split across two reads is still found
                scanOffset = Math.max(0, pending.size() - 1);
                pending.write(bytes, 0, length);
            } else {
                // missing is the number of body bytes still expected, and whatever follows them in
                // this read belongs to the next request. With 11 in remainingLength, 4 bytes
                // already buffered and a 10-byte read, 6 bytes go to the body and 4 to pending.
                int missing = remainingLength - 1 - bodyBuffer.size;
                if (missing <= length) {
                    bodyBuffer.writeBytes(bytes, missing);
                    pending.write(bytes, missing, length - missing);
                    bodyBuffer.closeFile();
                } else {
                    bodyBuffer.writeBytes(bytes, length);
                }
            }

			while (true) {
                if (remainingLength <= 0) {
                    ByteArrayOutputStream stream = pending;

                    int scanStart = scanOffset;
                    scanOffset = 0;

                    byte[] buffered = stream.toByteArray();
                    String line = null;

                    // Looks for a CR at scanStart followed by an LF at the next index. When found,
                    // the line is everything before the CR, and pending keeps only what follows
                    // the LF. Bytes map one to one onto characters through ISO-8859-1.
                    int idx = scanStart + 1;
                    while (idx < buffered.length) {
                        if (buffered[scanStart] == 13 && buffered[idx] == 10) {
                            stream.reset();
                            stream.write(buffered, scanStart + 2,
                                    buffered.length - scanStart - 2);
                            line = new String(buffered, 0, scanStart,
                                    StandardCharsets.ISO_8859_1);
                            break;
                        }
                        scanStart = idx;
                        idx++;
                    }

                    // No complete line yet, so pending is kept and the parser waits for the next
                    // feed.
                    if (line == null) {
                        return;
                    }

                    if (remainingLength == 0) {
                        // A request line needs exactly three space-separated parts, so a double
                        // space or a missing version fails the connection.
                        String[] tokens = line.split(" ");
                        if (tokens.length != 3) {
                            done = true;
                            onFail.run();
                            return;
                        }

                        if (tokens[2].toUpperCase().startsWith("HTTP")) {
                            if (!tokens[1].startsWith("/")) {
                                Pair<String, String> url;

                                try {
                                    url = ImageLoader.parseUrlKey(tokens[1]);
                                    connectHost = url.first;
                                    line = tokens[0] + " " + url.second + " " + tokens[2];
                                } catch (Exception ex) {
                                    done = true;
                                    onFail.run();
                                    return;
                                }
                            }
                            remainingLength = -1;
                            headerLines.add(line);
                        } else {
                            done = true;
                            onFail.run();
                            return;
                        }
                    } else if (line.isEmpty()) {
                        // Header parsed
                        // Initialize body buffer
                        remainingLength = - remainingLength;
                        // buflen is the Content-Length, or 0 when none was given. Bytes already in
                        // pending go into the body up to buflen, and anything beyond stays in
                        // pending as the start of the next request.
                        int buflen = remainingLength - 1;
                        bodyBuffer = new BodyBuffer(buflen);
                        byte[] rest = pending.toByteArray();
                        int writeSize = Math.min(rest.length, buflen);
                        bodyBuffer.writeBytes(rest, writeSize);
                        pending.reset();
                        pending.write(rest, writeSize, rest.length - writeSize);
                    } else {
                        // 58 is ':'. A line without a colon, or one that starts with it, is not a
                        // header and fails the connection.
                        int colon = line.indexOf(58);
                        if (colon <= 0) {
                            done = true;
                            onFail.run();
                            return;
                        } else {
                            // Key and value are compared in lower case, but the line stored in
                            // headerLines keeps its original spelling.
                            String headerKey = line.substring(0, colon).trim().toLowerCase();
                            String headerValue = line.substring(colon + 1).trim().toLowerCase();

                            if ("content-length".equals(headerKey)) {
                                int contentLength = Integer.valueOf(line.substring(colon + 1).trim()
                                );
                                // Integer.MAX_VALUE is refused because adding 1 in the encoding
                                // below would overflow to a negative number. When a request
                                // carries several Content-Length headers, the last one wins.
                                if (contentLength < 0 || contentLength == Integer.MAX_VALUE) {
                                    done = true;
                                    onFail.run();
                                    return;
                                }
                                remainingLength = -(contentLength + 1);
                            } else if (("transfer-encoding".equals(headerKey) && headerValue.contains("chunked")) || "upgrade".equals(headerKey)) {
                                done = true;
                                onFail.run();
                                return;
                            }

                            // Connection and Proxy-Connection are dropped here, so they never
                            // reach the upstream request.
                            if (!"connection".equals(headerKey) && !"proxy-connection".equals(headerKey)) {
                                headerLines.add(line);
                            }
                        }
                    }
                }

                // Also runs right after the blank line, so a request with no body (buflen 0) is
                // handled at once. headerLines is copied because it is cleared before the next
                // request.
                if (remainingLength > 0) {
                    if (bodyBuffer.size >= remainingLength - 1) {
                        // Handle the request
                        boolean handleResult = handler.handle(connectHost,
                                new ArrayList<>(
                                        headerLines), bodyBuffer, null);
                        // The body's temp file is removed as soon as handler returns, so handler
                        // must be finished with the body by then.
                        bodyBuffer.deleteFile();

                        // On success the parser returns to the request-line state, and the loop
                        // continues with whatever is left in pending.
                        if (handleResult) {
                            connectHost = null;
                            remainingLength = 0;
                            bodyBuffer = null;
                            headerLines.clear();
                        } else {
                            done = true;
                            onFail.run();
                            return;
                        }
                    } else {
                        return;
                    }
                }
			}
		}
	}

	/**
	 * Copies bytes in one direction on its own thread. pipe runs two of them to join two
	 * connections both ways and returns once both copies have ended. The constructor starts the
	 * thread at once.
	 */
	public static final class StreamPipe extends Thread {
        private InputStream input;
        private OutputStream out;

		private StreamPipe(final InputStream in,
                   final OutputStream out) {
            this.input = in;
            this.out = out;
			start();
		}

		/**
		 * in1 feeds out2 and in2 feeds out1. An interrupt while waiting only stops the wait for
		 * that thread.
		 */
		static void pipe(final InputStream in1, final OutputStream out1,
                   final InputStream in2, final OutputStream out2) {
			StreamPipe thread1 = new StreamPipe(in1, out2);
			StreamPipe thread2 = new StreamPipe(in2, out1);

			try {
				thread1.join();
			} catch (InterruptedException e) {
			}

			try {
				thread2.join();
			} catch (InterruptedException e) {
			}
		}

		@Override
		public final void run() {
            byte[] buffer = new byte[4096];

            try {
				while (true) {
                    int read = input.read(buffer);
                    if (read < 0) {
                        break;
                    }
                    out.write(buffer, 0, read);
                }
                input.close();
                out.close();
			} catch (IOException ignore) {
                // A failed copy closes both sides too, so the opposite copy ends as well.
                Streams.closeQuietly(input);
                Streams.closeQuietly(out);
            }
        }
	}

	/**
	 * A cached response. head holds the status line and headers up to and including the final
	 * blank line; body holds the body, or is null when there was none. The LRU cache deletes their
	 * temp files when the entry leaves it.
	 */
	public final class CacheEntry {
        BodyBuffer head;
        public BodyBuffer body;
        BodyBuffer spare;

        CacheEntry(BodyBuffer head, BodyBuffer body) {
            this.head = head;
            this.body = body;
            this.spare = null;
        }
	}

    /**
     * Serves one client connection. The first line decides between a CONNECT tunnel and ordinary
     * requests, which are fed to a RequestParser until the client ends the stream. onFail runs on
     * refusals and parse failures, and for sockets it closes the connection.
     */
    final class ClientHandler implements Runnable {
        private final InputStream clientIn;
        private final OutputStream clientOut;
        private final int port;
        private final Runnable onFail;

        /**
         * port is the client's source port; for connections arriving through the TLS loopback, it
         * is the key under which connectPorts was filled.
         */
        ClientHandler(Socket socket, Runnable onFail)
                throws IOException
        {
            clientIn = socket.getInputStream();
            clientOut = socket.getOutputStream();
            port = socket.getPort();
            this.onFail = onFail;
        }

        /**
         * Used by forwardRequest with in-memory streams. A port of -1 matches no entry in
         * connectPorts, so the origin has to come from an absolute URL in the request line.
         */
        private ClientHandler(InputStream clientIn, OutputStream clientOut, Runnable onFail)
        {
            this.clientIn = clientIn;
            this.clientOut = clientOut;
            this.port = -1;
            this.onFail = onFail;
        }

        @Override
        public final void run() {
            RequestParser parser;
            try {
                // readLine returns "" at once on an empty stream, which splits into one part and
                // fails.
                String line = readLine(clientIn);
                String[] parts = line.split(" ");
                if (parts.length != 3) {
                    onFail.run();
                    return;
                }

                String head = parts[0];
                String url = parts[1];

                if (head.equals("CONNECT")) {
                    // HTTPS connect.
                    parts = url.split(":");
                    String urlHost = parts[0];
                    if (urlHost.isEmpty()) {
                        onFail.run();
                        return;
                    }
                    int urlPort = 443;

                    if (parts.length >= 2) {
                        try {
                            urlPort = Integer.parseInt(parts[1]);
                        } catch (NumberFormatException e) {
                            onFail.run();
                            return;
                        }
                    }

                    // Skips the CONNECT request's headers up to the blank line; the "" that
                    // readLine returns at end of stream also stops this loop.
                    while (readLine(clientIn).length() != 0) {
                    }
                    // The tunnel is confirmed before the route is chosen, so a later connect
                    // failure reaches the client as a closed tunnel.
                    clientOut.write("HTTP/1.1 200 OK\r\n\r\n".getBytes());

                    // A host that recordHostTime has not stamped within the last 30000 ms is
                    // tunnelled directly. Otherwise the cached decision is used. On a cache miss,
                    // the host is matched against hostPatterns: a match tunnels directly, and no
                    // match sends the connection through the local TLS server. The result is
                    // cached per host.
                    Long lastSeen = hostTimestamps.get(urlHost);
                    Boolean tunnelDirectly;
                    if (lastSeen == null || lastSeen < System.currentTimeMillis() - 30000) {
                        tunnelDirectly = true;
                    } else {
                        tunnelDirectly = directTunnelCache.get(urlHost);
                    }

                    if (tunnelDirectly == null) {
                        // The Matcher objects are shared and reset for each use, so the list stays
                        // locked for the whole loop.
                        synchronized (hostPatterns) {
                            for (Matcher pat : hostPatterns) {
                                if (pat.reset(urlHost).matches()) {
                                    tunnelDirectly = true;
                                    break;
                                }
                            }
                        }
                        if (tunnelDirectly == null) {
                            tunnelDirectly = false;
                        }
                        directTunnelCache.put(urlHost, tunnelDirectly);
                    }

                    if (tunnelDirectly) {
                        Socket socket = null;
                        // The name is resolved through the DNS server given by the "bdd" setting,
                        // which has a default in the code. Only the first record is used, and only
                        // when it is an A record; otherwise the name is passed on unchanged.
                        String dns = RemoteConfig.getString("bdd", "8.8.8.8");

                        if (dns != null) {
                            Lookup resolver = new Lookup(urlHost);
                            resolver.setResolver(new DnsServerSelector(dns));
                            Record[] recs = resolver.run();
                            if (recs != null && recs.length > 0 && recs[0] instanceof ARecord) {
                                urlHost = ((ARecord) recs[0]).getAddress().getHostAddress();
                            }
                        }
                        socket = new Socket();
                        // Connect times out after 5000 ms. pipe then blocks this worker until both
                        // directions close.
                        socket.connect(new InetSocketAddress(urlHost, urlPort), 5000);
                        StreamPipe.pipe(clientIn, clientOut,
                                socket.getInputStream(), socket.getOutputStream());
                    } else {
                        Socket socket = new Socket();
                        // Binding first fixes the local port before connecting. That lets
                        // connectPorts map it to the CONNECT target before sslAcceptThread accepts
                        // the connection and looks the port up.
                        socket.bind(new InetSocketAddress(InetAddress.getLocalHost(), 0));
                        int sourcePort = socket.getLocalPort();
                        connectPorts.put(sourcePort, Pair.create(urlHost, urlPort));
                        socket.connect(new InetSocketAddress(InetAddress.getLocalHost(), sslPort));
                        StreamPipe.pipe(clientIn, clientOut, socket.getInputStream(),
                                socket.getOutputStream());
                        // The mapping lasts only as long as the tunnel, so the port number can be
                        // reused afterwards.
                        connectPorts.remove(sourcePort);
                    }

                    return;
                }

                Pair<String, Integer> connectParts = connectPorts.get(port);
                String connectHost = connectParts == null ? null :
                        "https://" + connectParts.first + ':' + connectParts.second;
                parser = new RequestParser((home, headerLines, body, out) ->
                        handleRequest(connectHost, home, headerLines, body, out),
                        onFail);
                // readLine has already consumed the request line and its line ending, so the line
                // is fed back with CR LF ahead of the rest of the stream.
                byte[] requestLine = ((line + "\r\n")
                        .getBytes(StandardCharsets.ISO_8859_1));
                parser.feed(requestLine, requestLine.length);
            } catch (Exception io) {
                RemoteConfig.Analytics.logException(io);
                onFail.run();
                return;
            }

            try {
                int length;
                byte[] buffer = new byte[4096];
                // Exceptions here, including parse failures thrown by feed, close only the input
                // side and do not run onFail.
                while ((length = clientIn.read(buffer)) > 0) {
                    parser.feed(buffer, length);
                }
                clientIn.close();
            } catch (Exception ex) {
                try {
                    clientIn.close();
                } catch (IOException ignored) {
                }
                return;
            }
        }

        private boolean handleRequest(final String connectHost, final String home,
                                      final List<String> headerList, final BodyBuffer body,
                                      final OutputStream out) {
            String rule = null;
            boolean rated = false;
            Pair<String, String> rateRule = null;
            Response response = null;
            BodyBuffer headBuffer = null;
            BodyBuffer bodyBuffer = null;
            try {
                String host = connectHost == null ? home : connectHost;
                if (host == null) {
                    return false;
                }

                String[] parts = headerList.get(0).split(" ");
                String method = parts[0];
                String path = parts[1];
                String url = host + path;
                boolean plainHttp = url.startsWith("http://");

                int hostEnd = host.indexOf("://");
                int colon = host.lastIndexOf(':');
                String urlHost = host.substring(hostEnd + 3, colon);
                Boolean useVerify = hostChecker.check(urlHost, url);
                String requestUrl = url;

                // Host rules apply only to HTTPS. A match is remembered per host in hostOverrides,
                // so later requests skip the pattern list.
                if (useVerify != null) {
                    if (!plainHttp) {
                        rateRule = hostOverrides.get(urlHost);
                        if (rateRule == null) {
                            synchronized (hostRules) {
                                for (Pair<Matcher, Pair<String, String>> hostRule : hostRules) {
                                    if (hostRule.first.reset(urlHost).matches()) {
                                        hostOverrides.put(urlHost, hostRule.second);
                                        rateRule = hostRule.second;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // Without a host rule, true hands the request to requestHandler, which answers
                    // on clientOut itself, and false forwards the request as it is. With a rule,
                    // the request always goes through verifyingClient.
                    if (rateRule == null) {
                        if (useVerify) {
                            if (!requestHandler.handle(host, headerList, body, clientOut)) {
                                RemoteConfig.Analytics.logParam("rf", "h", host);
                                return false;
                            }
                            useVerify = null;
                        } else {
                            useVerify = false;
                        }
                    } else {
                        // A rule host that starts with "#" names a group, which
                        // RemoteConfig.pickRule resolves to a concrete host and header. A picked
                        // header of "none" keeps the rule's own header. When nothing is picked,
                        // the exception is caught below and the connection is dropped.
                        if (rateRule.first.startsWith("#")) {
                            rule = rateRule.first;
                            Pair<String, String> picked = RemoteConfig.pickRule(rule);
                            if (picked == null) {
                                throw new RuntimeException("nFSFG");
                            }
                            rateRule = "none".equals(picked.second)
                                    ? Pair.create(picked.first, rateRule.second) : picked;
                        }
                        useVerify = true;

                        requestUrl = host.substring(0, hostEnd + 3) + rateRule.first +
                              (rateRule.first.contains(":") ? "" : host.substring(colon)) + path;
                    }
                } else {
                    clientOut.write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes());
                    return true;
                }

                // Null here means requestHandler has already answered the request.
                if (useVerify == null) {
                    return true;
                }

                OkHttpClient client;
                String referer = null;
                String[] accept = null;
                String requestedWith = null;
                final Request.Builder rbuilder = new Request.Builder().url(requestUrl);
                // The buffered body is sent only for methods that allow one; for GET and HEAD it
                // is ignored.
                rbuilder.method(method, HttpMethod.permitsRequestBody(method) ? body
                        .toRequestBody() : null);

                for (int headerIndex = 1; headerIndex < headerList.size(); headerIndex++) {
                    String line = headerList.get(headerIndex);
                    int colon2 = line.indexOf(58);
                    if (colon2 <= 0) {
                        continue;
                    }
                    String headerKey = line.substring(0, colon2)
                            .trim();
                    String lowerKey = headerKey.toLowerCase();
                    String headerValue = line.substring(colon2 + 1)
                            .trim();
                    // An X-Requested-With equal to the value given to startProxy is kept back from
                    // upstream and only remembered; any other value is forwarded.
                    if ("x-requested-with".equals(lowerKey)) {
                        if (ImageLoader.this.requestedWith.equals(headerValue)) {
                            requestedWith = headerValue;
                        } else {
                            rbuilder.addHeader(headerKey, headerValue);
                        }
                    } else if ("user-agent".equals(lowerKey)) {
                        // The client's User-Agent is always replaced with AppConfig.userAgent.
                        rbuilder.addHeader(headerKey, AppConfig.userAgent);
                    } else if ("referer".equals(lowerKey)) {
                        referer = headerValue;
                        rbuilder.addHeader(headerKey, headerValue);
                    } else if ("accept-encoding".equals(lowerKey)) {
                        // The client's accepted encodings are kept, so that a response is passed
                        // on still encoded only when the client can read it. Upstream is always
                        // offered gzip, deflate and br.
                        accept = headerValue.replaceAll("\\s", "").split(",");
                        rbuilder.addHeader(headerKey, "gzip, deflate, br");
                    } else if (ImageLoader.isRequestHeaderAllowed(lowerKey)) {
                        rbuilder.addHeader(headerKey, headerValue);
                    }
                }

                // Requests without the remembered X-Requested-With value are refused whenever
                // configChecker.check() returns true.
                if (requestedWith == null && configChecker.check()) {
                    return false;

                }

                // The rule's second part is one extra header in the form "Name: value" added to
                // the upstream request; "none", or a value with no name, adds nothing.
                if (rateRule != null && !"none".equals(rateRule.second)) {
                    int colon3 = rateRule.second.indexOf(58);
                    if (colon3 > 0) {
                        rbuilder.addHeader(rateRule.second.substring(0, colon3)
                                .trim(), rateRule.second.substring(colon3 + 1)
                                .trim());
                    }
                }

                // Responses under this fixed ajax prefix are always buffered and cached. They are
                // keyed by URL and referer, so one URL loaded from two pages gets two entries. For
                // a details URL, detailCache maps its illust_id query value to that cache key.
                boolean forceCacheResponse =
                        url.startsWith("https://www.pixiv.net:443/touch/ajax");

                String cacheKey;

                if (forceCacheResponse) {
                    cacheKey = url + "\n" + referer;

                    if (url.startsWith("https://www.pixiv.net:443/touch/ajax/illust/details")) {
                        try {
                            String illustID = Uri.parse(url).getQueryParameter("illust_id");
                            if (illustID != null) {
                                detailCache.put(illustID, cacheKey);
                            }
                        } catch (Exception e) {
                            RemoteConfig.Analytics.logException(e);
                        }
                    }
                } else {
                    cacheKey = url;
                }

                // Serve from the response cache, or drop a stale entry
                {
                    // A cached reply is replayed only while a current page is set, only for
                    // methods without a body, and only for forced-cache URLs or the page's own
                    // URL. Any other hit is treated as stale, and its temp files are deleted.
                    CacheEntry entry = cache.get(cacheKey);

                    if (entry != null) {
                        if (lastRequestUrl != null &&
                                !HttpMethod.permitsRequestBody(method) &&
                                (forceCacheResponse || url.equals(lastRequestUrl))) {
                            if (entry.head != null) {
                                entry.head.writeTo(clientOut);
                            }
                            if (entry.body != null) {
                                entry.body.writeTo(clientOut);
                            }
                            return true;
                        } else {
                            cache.remove(cacheKey);
                            if (entry.head != null) {
                                entry.head.deleteFile();
                            }
                            if (entry.body != null) {
                                entry.body.deleteFile();
                            }
                            if (entry.spare != null) {
                                entry.spare.deleteFile();
                            }
                            entry.body = entry.head = entry.spare = null;
                        }
                    }
                }

                // From here on, a failure counts against the host rule: while rated is true, the
                // catch records rate 0 with size -1.
                rated = true;
                long startTime = System.currentTimeMillis();
                client = useVerify ? verifyingClient : plainClient;
                response = client.newCall(rbuilder.build()).execute();

                boolean compressible = false;
                String contentEncoding = null;
                // The head is built in an 8192-byte array and spills to a file only if it grows
                // past that. The status line is always written as HTTP/1.1, whatever protocol was
                // used upstream.
                headBuffer = new BodyBuffer(MEMORY_BUFFER_LIMIT);

                headBuffer.writeBytes("HTTP/1.1 ".getBytes());
                headBuffer.writeBytes(String.valueOf(response.code()).getBytes());
                headBuffer.writeBytes(" ".getBytes());
                headBuffer.writeBytes(response.message().getBytes());
                headBuffer.writeBytes("\r\n".getBytes());

                Headers headers = response.headers();
                for (int i = 0; i < headers.size(); i++) {
                    String key = headers.name(i);
                    String lowerKey = key.toLowerCase();
                    // Framing headers and x-android- headers are dropped because this code writes
                    // its own Content-Length or Connection line below. Content-Encoding is held
                    // back until it is known whether the body stays encoded.
                    if (!ImageLoader.isSkippedResponseHeader(lowerKey)) {
                        String value = headers.value(i);

                        if ("content-type".equals(lowerKey)) {
                            // HTML is always buffered and cached, and it may get text appended
                            // from headerRules.
                            if (value.startsWith("text/html")) {
                                compressible = true;
                                forceCacheResponse = true;
                            }
                        } else if ("content-encoding".equals(lowerKey)) {
                            contentEncoding = value.toLowerCase();
                            continue;
                        }

                        headBuffer.writeBytes(key.getBytes());
                        headBuffer.writeBytes(": ".getBytes());
                        headBuffer.writeBytes(value.getBytes());
                        headBuffer.writeBytes("\r\n".getBytes());
                    }
                }

                // A head that will be cached is kept in a temp file instead of the array.
                if (forceCacheResponse) {
                    headBuffer.spillToFile();
                }

                if (response.body() == null) {
                    rated = false;
                    headBuffer.writeBytes("Connection: keep-alive\r\n".getBytes());
                    headBuffer.writeBytes("Content-Length: 0\r\n\r\n".getBytes());

                    headBuffer.closeFile();
                    headBuffer.writeTo(clientOut);

                    if (forceCacheResponse) {
                        CacheEntry entry = new CacheEntry(headBuffer, null);
                        cache.put(cacheKey, entry);
                    }
                    return true;
                }

                // sz is the upstream length, or -1 when unknown; the code below also uses -2 to
                // mean "buffer the whole body and count it".
                long sz = response.body().contentLength();
                InputStream stream = LimitedStream.wrap(response.body()
                        .byteStream(), sz);
                long rsize;

                // There are three cases. A response that is neither forced into the cache nor
                // encoded in a way the client can't read is passed through with its encoding.
                // Otherwise an encoded response is decoded by RemoteConfig.decodeStream: if a new
                // stream comes back, the body is buffered and the encoding header dropped; if the
                // same stream comes back, the body passes through still encoded. An unencoded
                // response that must be cached is buffered.
                if (!forceCacheResponse && (contentEncoding == null || contentEncoding.isEmpty()
                        || ArrayUtils.contains(accept, contentEncoding))) {
                    rsize = sz;
                } else if (contentEncoding != null && !contentEncoding.isEmpty()) {
                    InputStream decoded = RemoteConfig.decodeStream(stream,
                            contentEncoding);
                    rsize = sz;
                    if (decoded != stream) {
                        // Decoded here, so the length is only known after reading
                        contentEncoding = null;
                        sz = -2;
                    }
                    stream = decoded;
                } else {
                    sz = -2;
                    rsize = -2;
                    contentEncoding = null;
                }

                if (contentEncoding != null) {
                    headBuffer.writeBytes(("Content-Encoding: " +
                            contentEncoding + "\r\n").getBytes());
                }
                // A known length is sent as Content-Length. An unknown length streamed as is ends
                // by closing the connection. A buffered body gets keep-alive now and its
                // Content-Length once its size is known.
                if (sz >= 0) {
                    headBuffer.writeBytes(("Content-Length: " + sz + "\r\n").getBytes());
                } else if (sz == -1) {
                    headBuffer.writeBytes(("Connection: close\r\n").getBytes());
                } else {
                    headBuffer.writeBytes(("Connection: keep-alive\r\n").getBytes());
                }

                byte[] buffer = new byte[4096];
                if (sz == -2) {
                    bodyBuffer = new BodyBuffer(-1);
                    int read;
                    while ((read = stream.read(buffer)) > 0) {
                        bodyBuffer.writeBytes(buffer, read);
                    }

                    response.body().close();

                    // When no upstream length was kept for the rate, the buffered size is used
                    // instead, and a failure from here on is no longer recorded.
                    if (rsize == -2) {
                        rated = false;
                        rsize = bodyBuffer.size;
                    }

                    // The rate is bytes, head included, per millisecond since the request started;
                    // for example, 50000 bytes in 200 ms records 250.
                    if (rule != null && rateRule != null && rsize >= 0) {
                        rated = false;
                        rsize += headBuffer.size;
                        double rate = ((double) rsize) /
                                (System.currentTimeMillis() - startTime);

                        RemoteConfig.recordRate(rule, rateRule.first, rate, rsize);
                    }

                    // For HTML, the text of every headerRules entry whose pattern matches url is
                    // appended to the body in UTF-8, before Content-Length is computed.
                    if (compressible) {
                        rated = false;
                        synchronized (headerRules) {
                            for (Pair<Matcher, String> headerRule : headerRules) {
                                if (headerRule.first.reset(url).matches()) {
                                    bodyBuffer.writeBytes(
                                            headerRule.second
                                                    .getBytes(StandardCharsets.UTF_8));
                                }
                            }
                        }
                    }

                    rated = false;

                    // The file is closed before writeTo reads it back, and the head's final blank
                    // line follows the Content-Length.
                    bodyBuffer.closeFile();
                    headBuffer.writeBytes(("Content-Length: " +
                            bodyBuffer.size + "\r\n\r\n").getBytes());

                    headBuffer.closeFile();

                    headBuffer.writeTo(clientOut);
                    bodyBuffer.writeTo(clientOut);

                    // A cached entry keeps both temp files; otherwise both are deleted as soon as
                    // the client has them.
                    if (forceCacheResponse) {
                        CacheEntry entry = new CacheEntry(headBuffer, bodyBuffer);
                        cache.put(cacheKey, entry);
                    } else {
                        headBuffer.deleteFile();
                        bodyBuffer.deleteFile();
                    }

                    return true;
                } else {
                    // Streaming path: the head is sent at once and the body is copied straight
                    // from upstream. byteCounter includes the head for the rate.
                    headBuffer.writeBytes("\r\n".getBytes());
                    headBuffer.closeFile();
                    long byteCounter = 0;
                    byteCounter += headBuffer.size;
                    headBuffer.writeTo(clientOut);
                    headBuffer.deleteFile();

                    int read;
                    while ((read = stream.read(buffer)) > 0) {
                        clientOut.write(buffer, 0, read);
                        byteCounter += read;
                    }

                    response.body().close();

                    if (rule != null && rateRule != null) {
                        rated = false;
                        double rate = ((double) byteCounter) /
                                (System.currentTimeMillis() - startTime);

                        RemoteConfig.recordRate(rule, rateRule.first, rate, byteCounter);
                    }
                    // An unknown length means the connection has to be closed
                    return sz != -1;
                }
            } catch (Exception ex) {
                // A failure after the upstream call started is recorded for the rule as rate 0
                // with size -1. Returning false drops the client connection.
                if (rated && rule != null && rateRule != null) {
                    RemoteConfig.recordRate(rule, rateRule.first, 0, -1);
                }
                // The upstream body and any temp file still open are closed on the way out.
                if (response != null && response.body() != null) {
                    response.body().close();
                }
                try {
                    if (headBuffer != null) {
                        headBuffer.closeFile();
                    }
                    if (bodyBuffer != null) {
                        bodyBuffer.closeFile();
                    }
                } catch (IOException ignored) {
                }
                return false;
            }
        }
    }

	/**
	 * Lower-case names of request headers that are never forwarded upstream.
	 */
	private static final Set<String> ignoredRequestHeaders = new HashSet<String>(Arrays.asList(
            "upgrade-insecure-requests", "connection"));
	/**
	 * Response headers that this code replaces with its own framing or does not pass on.
	 */
	private static final Set<String> skippedResponseHeaders = new HashSet<String>(
            Arrays.asList("transfer-encoding", "connection", "strict-transport-security",
                    "alt-svc", "content-length"));
	/**
	 * Largest body kept in an array; anything longer, or of unknown length, uses a temp file.
	 */
	private static final int MEMORY_BUFFER_LIMIT = 8192;
	/**
	 * While false, new connections are closed as soon as they are accepted.
	 */
	public static final AtomicBoolean enabled = new AtomicBoolean(true);
	/**
	 * Maps a host to its rule pair and is filled from hostRules on the first match. A pair holds
	 * the replacement host (or a "#" group) and an extra header line or "none".
	 */
	static final Map<String, Pair<String, String>> hostOverrides = new ConcurrentHashMap<>();
	/**
	 * Patterns of CONNECT hosts that are tunnelled directly; iterate and reset them only while
	 * holding the list's lock.
	 */
	static final List<Matcher> hostPatterns = new ArrayList<>();
	/**
	 * Per-host result of the direct-tunnel decision, reused while recordHostTime keeps stamping
	 * the host.
	 */
	static final ConcurrentHashMap<String, Boolean> directTunnelCache = new ConcurrentHashMap<>();
	/**
	 * Checked in order, so the first pattern that matches a host wins; locked while iterated.
	 */
	static final List<Pair<Matcher, Pair<String, String>>> hostRules = new ArrayList<>();
	/**
	 * Pairs of a URL pattern and the text appended to matching HTML bodies.
	 */
	static final List<Pair<Matcher, String>> headerRules = new ArrayList<>();
    /**
     * Last time, in milliseconds, that recordHostTime stamped each host.
     */
    private static final ConcurrentHashMap<String, Long> hostTimestamps = new ConcurrentHashMap<>();
	/**
	 * Holds up to 100 responses, counted by entry rather than by size.
	 */
	public static final LruCache<String, CacheEntry> cache = new LruCache<String, CacheEntry>(100) {
		@Override
		protected void entryRemoved(boolean evicted, String key, CacheEntry oldValue, CacheEntry newValue) {
			// An evicted or replaced entry takes its temp files with it.
			if (oldValue.head != null) {
				oldValue.head.deleteFile();
			}
			if (oldValue.body != null) {
				oldValue.body.deleteFile();
			}
		}
	};
	/**
	 * Maps the illust_id value of a details URL to that response's cache key, up to 50 entries.
	 */
	public static final LruCache<String, String> detailCache = new LruCache<>(50);
	/**
	 * Unbounded pool that runs client handlers and downloads; a tunnel holds its worker, plus two
	 * pipe threads, until it closes.
	 */
	public static final ExecutorService executor = Executors.newCachedThreadPool();

	/**
	 * Origins served from elsewhere, such as "https://i.pximg.net" to "http://i.pximg.net:8080": a
	 * setting that points the site's hosts at a server on this machine. Empty in the app.
	 */
	public static final Map<String, String> origins = new ConcurrentHashMap<>();

	/**
	 * OkHttp resolves every host name through resolveHost instead of the system resolver.
	 */
	private static final Dns customDns = host -> resolveHost(host);
	/**
	 * Both clients share this pool: at most 5 idle connections, each kept for one minute.
	 */
	private static final ConnectionPool connectionPool = new ConnectionPool(5, 1L, TimeUnit.MINUTES);
	/**
	 * Redirects are not followed, so 3xx replies go back to the client unchanged. Names are
	 * resolved by resolveHost, and origins are rewritten by redirect.
	 */
	static final OkHttpClient plainClient = new OkHttpClient.Builder().followRedirects(false)
            .followSslRedirects(false).connectionPool(connectionPool)
            .connectTimeout(10L, TimeUnit.SECONDS).dns(customDns).addInterceptor(ImageLoader::redirect).build();
	/**
	 * Same as plainClient, except that verifyHostname decides from the peer's certificate chain
	 * through CertVerifier; the hostname argument is not consulted.
	 */
	static final OkHttpClient verifyingClient = new OkHttpClient.Builder().followRedirects(false)
            .followSslRedirects(false).connectionPool(connectionPool)
            .connectTimeout(10L, TimeUnit.SECONDS).dns(customDns).addInterceptor(ImageLoader::redirect)
            .hostnameVerifier((hostname, session) -> verifyHostname(hostname, session)).build();

	/**
	 * The current page in parseUrlKey's joined form, set by setCurrentPage; cached responses are
	 * replayed only while it is non-null.
	 */
	private static volatile String lastRequestUrl = null;
	/**
	 * Set only after both servers are running, and cleared by close.
	 */
	public static volatile ImageLoader instance = null;
	public static ImageLoader getInstance() {
		return instance;
	}
	/**
	 * Maps the local source port of each loopback connection to the TLS server onto the host and
	 * port of the CONNECT it serves.
	 */
	final ConcurrentHashMap<Integer, Pair<String, Integer>> connectPorts = new ConcurrentHashMap<>();

	/**
	 * The X-Requested-With value that handleRequest keeps back from upstream; requests lacking it
	 * are subject to configChecker.
	 */
	private String requestedWith;

	private RequestHandler requestHandler;

	private HostChecker hostChecker;

	/**
	 * Directory for BodyBuffer temp files. It must be a listable directory when startProxy runs,
	 * because cleanTempFiles lists it.
	 */
	File cacheDir;
    private int sslPort;
    /**
     * The plain HTTP proxy port, set by startServers.
     */
    public int port;
	private ServerSocket httpServer;
    private ServerSocket sslServer;
    private SSLContext sslContext;
    private RemoteConfig.Guard configChecker;

    /**
     * Accept loop for the TLS server. It serves only loopback sockets whose source port
     * ClientHandler registered in connectPorts for a CONNECT, and closes any other.
     */
    private Thread sslAcceptThread = new Thread(new Runnable() {
        @Override
        public final void run() {
            while (!interrupted()) {
                try {
                    Socket socket = sslServer.accept();
                    if (socket.getInetAddress().isLoopbackAddress() && connectPorts.containsKey(socket.getPort())) {
                        handleConnection(socket);
                    } else {
                        socket.close();
                    }
                } catch (IOException ignore) {
                }
            }
        }
    });

	/**
	 * Only startProxy creates instances.
	 */
	private ImageLoader()
	{}

	/**
	 * Does nothing while an instance exists. Temp files from earlier runs are removed before the
	 * servers start, and the static instance is set last, after both servers are running.
	 */
	public static void startProxy(final SSLContext sslContext, final RemoteConfig.Guard config, final RequestHandler handler,
                       final HostChecker checker, final String requestedWith, final File cacheDir)
			throws IOException
	{
		if (ImageLoader.instance != null) {
			return;
		}

        ImageLoader instance = new ImageLoader();

        instance.sslContext = sslContext;
        instance.requestHandler = handler;
        instance.hostChecker = checker;
        instance.requestedWith = requestedWith;
        instance.configChecker = config;
        instance.cacheDir = cacheDir;

        instance.cleanTempFiles();
        instance.startServers();

        ImageLoader.instance = instance;
    }

	static boolean isRequestHeaderAllowed(final String str) {
		return !ignoredRequestHeaders.contains(str);
	}

	static boolean isSkippedResponseHeader(final String str) {
		return str.startsWith("x-android-") || skippedResponseHeaders.contains(str);
	}

	/**
	 * IP literals skip DNS. Other names are looked up with dnsjava against a fixed list of
	 * servers, and only A records are kept, so the list can be empty when the answer holds only
	 * other types.
	 */
	private static List resolveHost(final String host)
			throws UnknownHostException {
		if (IpAddresses.isIpAddress(host)) {
			return Collections.singletonList(InetAddress.getByName(host));
		}
		Lookup dnsResolver;
        try {
			dnsResolver = new Lookup(host);
		} catch (TextParseException ex) {
			throw new UnknownHostException(host);
		}
		dnsResolver.setResolver(new DnsServerList(new String[]{"114.114.114.114",
				"119.29.29.29", "180.76.76.76", "223.5.5.5"}));
		Record[] records = dnsResolver.run();
		if (records == null) {
			throw new UnknownHostException(host);
		}
		List<InetAddress> resolved = new ArrayList<>();
        for (Record record : records) {
            if (record instanceof ARecord) {
                resolved.add(((ARecord) record).getAddress());
            }
        }

		return resolved;
	}

	private static Response redirect(final Interceptor.Chain chain)
			throws IOException {
		HttpUrl url = chain.request().url();
		String origin = origins.get(url.scheme() + "://" + url.host());
		if (origin == null) {
			return chain.proceed(chain.request());
		}
		String query = url.encodedQuery();
		return chain.proceed(chain.request().newBuilder()
				.url(origin + url.encodedPath() + (query == null ? "" : "?" + query)).build());
	}

	/**
	 * Accepts the connection when CertVerifier trusts the peer's chain; any exception is logged
	 * and refuses it.
	 */
	private static boolean verifyHostname(final String host,
                                         final SSLSession session) {
		try {
			return CertVerifier.isTrusted(CertVerifier.toChain(session.getPeerCertificateChain()));
		} catch (final Exception e) {
			RemoteConfig.Analytics.logException(e);
		}
		return false;
	}

	/**
	 * Uses reflection on the application's LoadedApk to find every registered receiver in this
	 * process whose class name contains "ProxyChangeListener". Each one's onReceive is called with
	 * a PROXY_CHANGE intent that carries a direct proxy at host:port with no exclusions. Returns
	 * true even when no receiver was found; any reflection failure is logged and gives false.
	 */
	static boolean setSystemProxy(final Context context,
                                     final String host, final int port) {
		try {
			Context applicationContext = context.getApplicationContext();
			Field field = applicationContext.getClass().getField("mLoadedApk");
            field.setAccessible(true);

			Object loadedApk = field.get(applicationContext);
			Class cls = Class.forName("android.app.LoadedApk");
			field = cls.getDeclaredField("mReceivers");
            field.setAccessible(true);

			ArrayMap receivers = (ArrayMap) field.get(loadedApk);
            for (Object recvMap : receivers.values()) {
                for (Object receiver : ((ArrayMap) recvMap).keySet()) {
                    Class clazz = receiver.getClass();
                    if (clazz.getName().contains("ProxyChangeListener")) {
                        Method method = clazz.getDeclaredMethod("onReceive",
                                new Class[]{Context.class, Intent.class});
                        Intent intent = new Intent("android.intent.action.PROXY_CHANGE");
                        Bundle bundle = new Bundle();
                        bundle.putParcelable(
                                "android.intent.extra.PROXY_INFO",
                                ProxyInfo.buildDirectProxy(host, port, new ArrayList(1)));
                        intent.putExtras(bundle);
                        method.invoke(receiver, new Object[]{applicationContext, intent});
                    }
                }
            }
			return true;
		} catch (final Exception e) {
			RemoteConfig.Analytics.logException(e);
		}
		return false;
	}

    /**
     * ClientHandler's onFail closes the socket.
     */
    private void handleConnection(Socket client)
            throws IOException
    {
        if (!enabled.get()) {
            client.close();
            RemoteConfig.Analytics.logEvent("usc", null);
            return;
        }
        ClientHandler handler = new ClientHandler(client, () -> closeQuietly(client));
        ImageLoader.executor.execute(handler);
    }

    private static void closeQuietly(Socket c) {
        try {
            c.close();
        } catch (IOException ignore) {
        }
    }

    public static void setCurrentPage(final String uri) {
        if (uri == null) {
            ImageLoader.lastRequestUrl = null;
            return;
        }
        try {
            Pair<String, String> url = parseUrlKey(uri);
            ImageLoader.lastRequestUrl = url.first + url.second;
        } catch (Exception ex) {
        }
    }

    /**
     * Starts the 30-second window in which CONNECTs to host use the cached or pattern-based route
     * instead of the direct tunnel.
     */
    public static void recordHostTime(String host) {
        if (host == null) {
            return;
        }
        hostTimestamps.put(host, System.currentTimeMillis());
    }

    /**
     * Sends a GET for url through this proxy without a socket. The request is written in absolute
     * form and run by a ClientHandler on the executor, and the reply is parsed by the stream
     * below, which hands the body to receiver. The referer is rebuilt through URI so non-ASCII
     * characters are percent-escaped, and Host carries no port.
     */
    public final void forwardRequest(final String url, final String refererUrl,
                                     final ResponseSink receiver, final String requestedWith)
            throws MalformedURLException, URISyntaxException {
        URL uri = new URL(url);
        String referer;
        if (refererUrl == null) {
            referer = null;
        } else {
            URL uu = new URL(refererUrl);
            referer = new URI(uu.getProtocol(), uu.getUserInfo(),
                    uu.getHost(), uu.getPort(),
                    uu.getPath(), uu.getQuery(), uu.getRef()
            ).toASCIIString();
        }

        StringBuilder requestHeaders = new StringBuilder();
        requestHeaders.append("GET ")
                .append(uri)
                .append(" HTTP/1.1\r\nHost: ")
                .append(uri.getHost());

        if (referer != null) {
            requestHeaders.append("\r\nReferer: ")
                    .append(referer);
        }
        if (requestedWith != null) {
            requestHeaders.append("\r\nX-Requested-With: ")
                    .append(requestedWith);
        }
        requestHeaders.append("\r\nUser-Agent: ")
                .append(AppConfig.userAgent).append(
                "\r\nConnection: keep-alive\r\n\r\n"
        );

        // Send a GET request.
        ClientHandler handler = new ClientHandler(new ByteArrayInputStream(
                requestHeaders.toString().getBytes()),
                new OutputStream() {
                    // Set when the body is complete, the sink is refused or no status code is
                    // found; writes after that throw.
                    private boolean closed = false;
                    private OutputStream delegator = null;

                    private int scanOffset = 0;
                    // -1 until a Content-Length is read; after that, the body bytes still
                    // expected.
                    private int remainingLength = -1;

                    // Holds the response head until CR LF CR LF is seen; null afterwards.
                    private HeaderBuffer headBuffer = new HeaderBuffer();

                    // Searches for the blank line from scanOffset onwards. Once it is found, this
                    // reads the status code and the Content-Length, opens the sink, and passes on
                    // any body bytes that arrived together with the head.
                    private void parseHeaders()
                            throws IOException
                    {
                        int size = headBuffer.size();
                        byte[] bytes = headBuffer.getBuffer();

                        if (size < 4) {
                            return;
                        }
                        int idx = scanOffset;
                        // On a miss, scanOffset stops three bytes short of the end, so a CR LF CR
                        // LF split across writes is still found.
                        while (idx < size - 3) {
                            if (bytes[idx] == '\r'
                                    && bytes[idx + 1] == '\n'
                                    && bytes[idx + 2] == '\r'
                                    && bytes[idx + 3] == '\n') {
                                // Header found
                                String headerStr = new String(bytes, 0, idx);
                                headerStr = headerStr.replace("\r\n", "\n");
                                String[] headers = headerStr.split("\n");

                                int code = 0;
                                for (String line : headers) {
                                    line = line.toLowerCase();
                                    if (line.startsWith("http/")) {
                                        try {
                                            // "http/1.1 200 ok" gives "200", taken from index 9 up
                                            // to the next space; a line with no space there throws
                                            // and leaves code at 0.
                                            String codeStr = line.substring(9, line.indexOf(' ', 9));
                                            code = Integer.parseInt(codeStr);
                                        } catch (Exception ex) {
                                            RemoteConfig.Analytics.logException(ex);
                                        }
                                    } else if (line.startsWith("content-length:")) {
                                        // Scanning stops at Content-Length; the status line comes
                                        // first, so its code has already been read.
                                        try {
                                            String lenStr = line.substring(15).trim();
                                            remainingLength = Integer.parseInt(lenStr);
                                            break;
                                        } catch (Exception ex) {
                                            RemoteConfig.Analytics.logException(ex);
                                            break;
                                        }
                                    }
                                }

                                if (code == 0) {
                                    closed = true;
                                    receiver.finish();
                                    return;
                                }

                                String path = uri.getPath();
                                String fileName = path.substring(path.lastIndexOf('/') + 1);
                                // fileName is the last segment of the request URL's path, and
                                // remainingLength is -1 when no length was sent.
                                delegator = receiver.openSink(code, fileName, remainingLength);
                                if (delegator == null) {
                                    closed = true;
                                } else {
                                    // Body bytes that already exceed the announced length are an
                                    // error; otherwise they count against remainingLength.
                                    int available = size - idx - 4;
                                    if (remainingLength >= 0
                                            && remainingLength < available) {
                                        throw new IOException("of");
                                    }

                                    delegator.write(bytes, idx + 4, available);
                                    remainingLength -= available;
                                }

                                headBuffer = null;
                                return;
                            }
                            idx++;
                        }

                        scanOffset = idx;
                    }

                    // In header mode, bytes are buffered and rescanned. In body mode they go to
                    // the sink and count down a known length, and reaching 0 closes the sink.
                    @Override
                    public synchronized void write(int b)
                            throws IOException
                    {
                        if (closed) {
                            throw new IOException("cl");
                        }
                        if (delegator == null) {
                            headBuffer.write(b);
                            parseHeaders();
                        } else {
                            delegator.write(b);
                            if (remainingLength > 0) {
                                remainingLength--;
                            }
                        }

                        if (remainingLength == 0) {
                            close();
                        }
                    }

                    // A write longer than the bytes still expected throws before anything is
                    // written.
                    @Override
                    public synchronized void write(byte[] buffer, int offset, int count)
                            throws IOException
                    {
                        if (closed || offset < 0 || count < 0 ||
                                (remainingLength >= 0 && remainingLength < count)) {
                            throw new IOException("cl / of");
                        }

                        if (delegator == null) {
                            headBuffer.write(buffer, offset, count);
                            parseHeaders();
                        } else {
                            delegator.write(buffer, offset, count);
                            if (remainingLength > 0) {
                                remainingLength -= count;
                            }
                        }

                        if (remainingLength == 0) {
                            close();
                        }
                    }

                    // Safe to call twice; it closes the sink if one was opened.
                    @Override
                    public final void close()
                            throws IOException
                    {
                        if (closed) {
                            return;
                        }
                        closed = true;
                        if (delegator != null) {
                            delegator.close();
                        }
                    }
                }, receiver::finish);

        ImageLoader.executor.execute(handler);
    }

	/**
	 * Runs download on the shared executor and returns at once.
	 */
	public static void downloadToStream(String url,
                                        OutputStream receiver, ProgressListener listener) {
		ImageLoader.executor.execute(() -> download(url, listener, receiver));
    }

    /**
     * Fetches url through plainClient, so origins and resolveHost apply and redirects are not
     * followed; a 3xx, like any other unsuccessful reply, reports -1, -1. The receiver is closed
     * only after a complete download, and a cancel leaves it open.
     */
    public static void download(String url,
                                ProgressListener listener, OutputStream receiver) {
        Response response = null;
        try {
            Request request = new Request.Builder().url(url).build();
            response = plainClient.newCall(request).execute();

            if (response.isSuccessful() && response.body() != null) {
                long total = response.body().contentLength();
                long size = 0;
                int lastProgress = 0;

                InputStream stream = response.body().byteStream();

                byte[] buffer = new byte[4096];
                int read;
                while ((read = stream.read(buffer)) > 0) {
                    receiver.write(buffer, 0, read);
                    size += read;

                    if (total > 0) {
                        // Progress is only reported when the total is known, and only once per
                        // percent from 1 to 99 while reading. For example, 50 of 200 bytes is 25%.
                        // The end is sent as done == total and a failure as -1.
                        int progress = (int) (100 * size / total);
                        if (progress > lastProgress && progress <= 99) {
                            if (!listener.onProgress(size, total)) {
                                response.body().close();
                                return;
                            }
                            lastProgress = progress;
                        }
                    }
                }

                // The end is reported with the bytes actually read as both values, even when no
                // length was known.
                listener.onProgress(size, size);
                response.body().close();
                receiver.close();
            } else {
                listener.onProgress(-1, -1);
            }
        } catch (IOException ex) {
            listener.onProgress(-1, -1);
        } finally {
            if (response != null && response.body() != null) {
                response.body().close();
            }
        }
    }

	/**
	 * Reads one line byte by byte, maps each byte to one char and drops every CR, wherever it
	 * appears. The line ends at LF or at end of stream, and an empty stream gives "".
	 */
	private static String readLine(InputStream stream)
			throws IOException {
		StringBuilder strBuf = new StringBuilder();

        int a = stream.read();
        if (a < 0) {
            // End of stream
            return "";
        }
        while (true) {
            if (a != '\r') {
                strBuf.append((char) a);
            }

            a = stream.read();
            if (a == '\n') {
                break;
            }
            if (a < 0) {
                break;
            }
        }
		return strBuf.toString();
	}

	@Override
	public final void run() {
        // Only loopback clients are served, and others are closed at once. Exceptions from accept
        // are ignored; once close() has closed the server socket and interrupted the thread, the
        // loop exits.
        while (!interrupted()) {
			try {
                // Accept a connection and pass it to ClientHandler.
				Socket socket = httpServer.accept();
                if (socket.getInetAddress().isLoopbackAddress()) {
                    handleConnection(socket);
                } else {
                    socket.close();
                }
            } catch (IOException ex) {
			}
		}
	}

	/**
	 * Both servers listen on ports the system picks. port and sslPort are read back before the
	 * accept threads start, so neither loop sees an unset socket.
	 */
	private synchronized void startServers()
			throws IOException {
		// Start simple HTTP server first
		httpServer = new ServerSocket(0);
        port = httpServer.getLocalPort();
		// Then start the SSL service
		sslServer = sslContext.getServerSocketFactory().createServerSocket(0);
        sslPort = sslServer.getLocalPort();

        // Start the handler threads
		start();
        sslAcceptThread.start();
	}

	/**
	 * A non-null value gets the prefix: ("x", "", "?") gives "?x", and (null, "/", "") gives "/".
	 */
	private static String joinOrDefault(String a, String def, String prefix) {
		if (a == null) {
			return def;
		}
		return prefix + a;
	}

	private static Pair<String, String> parseUrlKey(String url)
			throws URISyntaxException {
		URI uri = new URI(url);
        String host = uri.getHost();
        int port = uri.getPort();
		if ("http".equals(uri.getScheme())) {
			if (port < 0) {
				port = 80;
			}
		} else if ("https".equals(uri.getScheme())) {
			if (port < 0) {
				port = 443;
			}
		} else {
			return null;
		}

		return Pair.create(uri.getScheme() + "://" + host + ":" + port,
				joinOrDefault(uri.getRawPath(), "/", "") + joinOrDefault(uri.getRawQuery(),
						"", "?") + joinOrDefault(uri.getRawFragment(), "", "#"));
	}


    /**
     * Deletes every file in cacheDir named like a BodyBuffer temp file, including files still held
     * by cached entries.
     */
    private void cleanTempFiles() {
        File[] files = cacheDir.listFiles();
        for (File file : files) {
            String name = file.getName();
            if (name.startsWith("fbb") && name.endsWith("tmp")) {
                file.delete();
            }
        }
    }

	/**
	 * Evicting first lets entryRemoved delete each entry's files, and the sweep then removes any
	 * that are left.
	 */
	public final void clearCache() {
		cache.evictAll();
		cleanTempFiles();
	}

	/**
	 * Stops both servers; a later startProxy starts a new instance.
	 */
	public final void close() {
		// An interrupt alone doesn't stop a blocked accept; closing the server sockets makes
		// accept throw, and each loop then sees the interrupt. The cache and the executor are left
		// as they are.
		interrupt();
		sslAcceptThread.interrupt();
		closeQuietly(httpServer);
		closeQuietly(sslServer);
		if (instance == this) {
			instance = null;
		}
	}

	private static void closeQuietly(ServerSocket server) {
		try {
			server.close();
		} catch (IOException ignore) {
		}
	}

	/**
	 * Makes method accessible and calls it with no arguments; any exception, including one thrown
	 * by the method itself, is swallowed.
	 */
	public static void invokeQuietly(final Method method, final Object target) {
		try {
			method.setAccessible(true);
			method.invoke(target);
		} catch (Exception ignore) {
		}
	}

	/**
	 * Starts loading url into the image cache, so that a later download of it finds it there.
	 */
	public static void prefetch(final String url) {
		// Both callbacks do nothing, and the single referer is null.
		ImageDownloader.download(new String[]{url}, new String[]{null}, new String[]{null},
				file -> { }, () -> { }, true, null);
	}

	/**
	 * Loads url (sent with refUrl as its referer) into the image cache off the main thread and
	 * hands over the cached file to read. onProgress hears the bytes so far (the total is -1 while
	 * unknown); false from it cancels, and onFail follows.
	 */
	public static void fetch(final Activity activity, final String url, final String refUrl,
			final UnaryFunction<FileInputStream, VoidResult> onStream, final NullaryFunction<VoidResult> onFail,
			final Callback2<Long, Long, Boolean> onProgress) {
		// The FileInputStream given to onStream is not closed here, so onStream owns it; if
		// opening it throws, onFail runs instead.
		ImageDownloader.download(new String[]{url}, new String[]{refUrl}, new String[]{null}, file -> {
			try {
				onStream.invoke(new FileInputStream(file));
			} catch (IOException e) {
				onFail.invoke();
			}
		}, onFail::invoke, true, onProgress::invoke);
	}

	/**
	 * Gets the originals of a work's pages (sent with refUrl as their referer) into the image cache
	 * ahead, off the main thread, so that a page's original shows at once when asked for.
	 */
	public static final class Preloader {
		public Preloader(final String[] originals, final String refUrl, final Activity activity, final Handler handler,
				final String workId) {
			// Every original is sent with the same referer, and the callbacks do nothing.
			final String[] referers = new String[originals.length];
			Arrays.fill(referers, refUrl);
			ImageDownloader.download(originals, referers, new String[originals.length], file -> { }, () -> { }, true, null);
		}
	}

	/**
	 * The last segment of the URL's path, e.g. "1_p0.png" for .../img-original/img/2020/01/01/00/00/00/1_p0.png.
	 */
	public static String fileName(final String url) {
		// A path ending in '/' gives "".
		String path = Uri.parse(url).getPath();
		return path.substring(path.lastIndexOf('/') + 1);
	}
}
