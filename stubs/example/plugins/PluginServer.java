// Stand-in for the plug-in host http://plugins.example/plugins/: a small server on 127.0.0.1 that
// serves the files of its own folder, stubs/example/plugins/files. The app reaches it through the JVM's http proxy settings, so requests carry the
// absolute URI; only its path is used.
package example.plugins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class PluginServer {
    private static final String PREFIX = "/plugins/";
    private final HttpServer server;
    private final File dir = new File("stubs/example/plugins/files");

    private PluginServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PREFIX, this::handle);
        server.start();
    }

    public static PluginServer start(int port) throws IOException {
        return new PluginServer(port);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(PREFIX.length());
        File file = new File(dir, name);
        if (!"GET".equals(exchange.getRequestMethod()) || name.contains("/") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            byte[] data = Files.readAllBytes(file.toPath());
            exchange.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        }
        exchange.close();
    }
}
