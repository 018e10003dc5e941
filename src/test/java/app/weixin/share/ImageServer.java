/*
 * Binding to port 0 lets the system choose a free port, which url() reads back from the bound
 * address. Every request path gets the same image with status 200, and close stops the server at
 * once.
 */
package app.weixin.share;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/** Serves one image over HTTP on the loopback address, for the plugin's thumbnail downloads. */
public class ImageServer implements AutoCloseable {
    private final HttpServer server;

    public ImageServer(byte[] image) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Giving the known length sends the body at a fixed length rather than in chunks.
            exchange.sendResponseHeaders(200, image.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(image);
            }
        });
        server.start();
    }

    public String url() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + "/image.png";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
