/*
 * Stand-in for an RTMP connection check that no javacv release has: it tries a TCP connection
 * to the URL's host and port and returns 4 when it connects.
 */
package org.bytedeco.javacv;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

public class RTMP {
    public static int init(String url, String app) {
        try (Socket socket = new Socket()) {
            URI uri = URI.create(url);
            socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? 1935 : uri.getPort()), 3000);
            return 4;
        } catch (Exception e) {
            return -1;
        }
    }
}
