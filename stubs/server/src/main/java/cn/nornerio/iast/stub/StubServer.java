package cn.nornerio.iast.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.module.ModuleDescriptor;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the IAST management server, which is not part of this project. It answers the
 * agent's hello, latest-version and engine download calls from a folder of engine jars, and
 * matches on the request path alone, so that it also serves requests sent to it as a proxy.
 * Usage: java -jar stub-server.jar port engineDir token [engineType]
 */
public final class StubServer {

    public static HttpServer start(int port, File engineDir, String token, String engineType) throws IOException {
        return start(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0), engineDir, token, engineType);
    }

    /**
     * Serves on the given server, which may be an HttpsServer.
     */
    public static HttpServer start(HttpServer server, final File engineDir, final String token,
                                   final String engineType) {
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                // /agent/engine/<type>/<version> splits into five parts
                String[] parts = path.split("/");
                System.out.println("stub server: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
                byte[] body = null;
                if ("/engine/hello".equals(path)) {
                    String status = token.equals(exchange.getRequestHeaders().getFirst("Authorization"))
                            ? "1,\"data\":{\"engine.type\":\"" + engineType + "\"}" : "10";
                    body = ("{\"status\":" + status + "}").getBytes(StandardCharsets.UTF_8);
                } else if ("/agent/lastversion".equals(path)) {
                    String latest = latestVersion(engineDir);
                    body = latest == null ? null : latest.getBytes(StandardCharsets.UTF_8);
                } else if (path.startsWith("/agent/engine/") && parts.length == 5) {
                    // named with JarPrefix's prefix for the type, as the agent saves it
                    String prefix = "iastAuth".equals(parts[3]) ? "iastauth-" : "engine-";
                    File jar = new File(engineDir, prefix + parts[4] + ".jar");
                    body = jar.isFile() ? Files.readAllBytes(jar.toPath()) : null;
                }
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) {
                    OutputStream out = exchange.getResponseBody();
                    out.write(body);
                    out.close();
                }
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    /**
     * The highest dotted version among the engine-<version>.jar files, or null when there is none.
     */
    static String latestVersion(File engineDir) {
        String latest = null;
        String[] names = engineDir.list();
        for (String name : names == null ? new String[0] : names) {
            if (name.startsWith("engine-") && name.endsWith(".jar")) {
                String version = name.substring("engine-".length(), name.length() - ".jar".length());
                if (latest == null || ModuleDescriptor.Version.parse(version)
                        .compareTo(ModuleDescriptor.Version.parse(latest)) > 0) {
                    latest = version;
                }
            }
        }
        return latest;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.out.println("usage: java -jar stub-server.jar port engineDir token [engineType]");
            return;
        }
        start(Integer.parseInt(args[0]), new File(args[1]), args[2], args.length > 3 ? args[3] : "engine");
        System.out.println("stand-in IAST server on http://127.0.0.1:" + args[0] + "/ serving " + args[1]);
    }
}
