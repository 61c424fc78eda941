package stationserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the stations' servers (feeds, media, uploads, confirmations): serves the files of a
 * folder on a port of this machine and keeps what is POSTed to it. Not part of the app on a phone.
 */
public class StationServer {

    private final HttpServer _server;
    private final File _folder;
    public final List<String> _posted = Collections.synchronizedList(new ArrayList<>());

    public StationServer(int port, File folder) throws IOException {
        _folder = folder;
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        _server.createContext("/", this::handle);
    }

    public void start() {
        _server.start();
    }

    public void stop() {
        _server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        int status = 200;
        if ("POST".equals(exchange.getRequestMethod())) {
            byte[] posted = exchange.getRequestBody().readAllBytes();
            _posted.add(path + " " + posted.length + " bytes");
            body = "ok".getBytes();
        } else {
            File file = new File(_folder, path).getCanonicalFile();
            if (file.isFile() && file.getPath().startsWith(_folder.getCanonicalPath())) {
                body = Files.readAllBytes(file.toPath());
            } else {
                status = 404;
                body = "not found".getBytes();
            }
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Serves a folder (default stubs/www) on a port (default 8765) until stopped. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        new StationServer(port, new File(args.length > 1 ? args[1] : "stubs/www")).start();
        System.out.println("Serving on 127.0.0.1:" + port);
    }
}
