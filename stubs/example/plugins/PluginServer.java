// Stand-in for the plug-in host https://plugins.example/plugins/: a small server on 127.0.0.1 that
// serves the files of its own folder, stubs/example/plugins/files. The app reaches it through the
// JVM's https proxy settings: each request opens a tunnel (CONNECT), in which the stand-in answers
// over TLS as plugins.example. Its certificate is made with keytool at the first start, and this
// JVM is set to trust it, as a test device trusts its test server.
package example.plugins;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class PluginServer {
    private static final String PREFIX = "/plugins/";
    private static final char[] PASSWORD = "plugins".toCharArray();
    private static SSLContext tls = null;
    private final ServerSocket server;
    private final File dir = new File("stubs/example/plugins/files");

    private PluginServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::accept, "plugin-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static synchronized PluginServer start(int port) throws IOException {
        if (tls == null) {
            tls = certificate();
            // From here on every HttpsURLConnection that uses the default socket factory trusts
            // only this certificate, so a handshake with any other https host fails.
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        }
        return new PluginServer(port);
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A key pair for plugins.example, whose certificate is also the only one trusted.
     */
    private static SSLContext certificate() throws IOException {
        File store = new File(Files.createTempDirectory("plugins").toFile(), "server.p12");
        try {
            Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-alias", "plugins", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=plugins.example", "-ext", "SAN=dns:plugins.example", "-storetype", "PKCS12",
                    "-keystore", store.getPath(), "-storepass", new String(PASSWORD))
                    .redirectErrorStream(true).start();
            keytool.getInputStream().readAllBytes();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool could not make the certificate");
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(store.toPath())) {
                keys.load(in, PASSWORD);
            }
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            trusted.load(null, null);
            trusted.setCertificateEntry("plugins", keys.getCertificate("plugins"));
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            keyManagers.init(keys, PASSWORD);
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
            trustManagers.init(trusted);
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
            return context;
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException(e);
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                new Thread(() -> serve(socket), "plugin-server-request").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * One tunnel, with one request in it; the connection is closed after the answer.
     */
    private void serve(Socket socket) {
        try (Socket tunnel = socket) {
            if (!head(tunnel.getInputStream()).startsWith("CONNECT plugins.example:443 ")) {
                tunnel.getOutputStream().write(ascii("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n"));
                return;
            }
            tunnel.getOutputStream().write(ascii("HTTP/1.1 200 Connection established\r\n\r\n"));
            SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(tunnel, "127.0.0.1", tunnel.getPort(),
                    false);
            secure.setUseClientMode(false);
            String[] request = head(secure.getInputStream()).split(" ");
            String name = request.length > 1 && request[1].startsWith(PREFIX)
                    ? request[1].substring(PREFIX.length()) : "";
            File file = new File(dir, name);
            OutputStream out = secure.getOutputStream();
            // Only a GET of a file lying directly in the folder is served; a subfolder or any
            // other method gets 404, and each answer ends the connection, so no second request is
            // read from it.
            if (!"GET".equals(request[0]) || name.isEmpty() || name.contains("/") || !file.isFile()) {
                out.write(ascii("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"));
            } else {
                byte[] data = Files.readAllBytes(file.toPath());
                out.write(ascii("HTTP/1.1 200 OK\r\nContent-Length: " + data.length + "\r\nConnection: close\r\n\r\n"));
                out.write(data);
            }
            out.flush();
            secure.close();
        } catch (IOException e) {
            // the client went away
        }
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * The request line and headers, up to the empty line; nothing after it is read.
     */
    private static String head(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            head.write(c);
            String text = head.toString(StandardCharsets.US_ASCII);
            if (text.endsWith("\r\n\r\n")) {
                return text;
            }
        }
        return head.toString(StandardCharsets.US_ASCII);
    }
}
