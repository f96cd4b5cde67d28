// Stand-in for the game's own API and hot-update server: GET serves the files of a folder,
// POST /api/auth/mobile_import answers {"code":0} with the form's fields. Run alone: main(port, folder).
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;

import org.json.JSONObject;

public final class GameServer {
    public static HttpServer start(int port, final File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    String path = exchange.getRequestURI().getPath();
                    File file = new File(folder, path);
                    if ("POST".equals(exchange.getRequestMethod())
                            && "/api/auth/mobile_import".equals(path)) {
                        reply(exchange, 200, importReply(readAll(exchange.getRequestBody())));
                    } else if ("GET".equals(exchange.getRequestMethod()) && file.isFile()) {
                        reply(exchange, 200, Files.readAllBytes(file.toPath()));
                    } else {
                        reply(exchange, 404, "Not found".getBytes("UTF-8"));
                    }
                } catch (Exception error) {
                    reply(exchange, 500, error.toString().getBytes("UTF-8"));
                }
            }
        });
        server.start();
        return server;
    }

    static byte[] importReply(String form) throws Exception {
        JSONObject reply = new JSONObject().put("code", 0);
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            reply.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return reply.toString().getBytes("UTF-8");
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Game server stand-in on 127.0.0.1:" + args[0] + " serving " + args[1]);
    }
}
