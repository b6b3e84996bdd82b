package statserver;

import com.am.analytics.configs.AMAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the statistics server, which is not part of this project. It listens at the host,
 * port and path of the stat URL in the shipped am_analytics_config.txt, takes the POSTed body,
 * answers 200 when it is a JSON array of event objects and 400 otherwise, and prints the request's
 * cookie and each event it got.
 */
public class StatServer {

    public static void main(String[] args) throws IOException {
        String configPath = args.length > 0 ? args[0] : "src/main/assets/am_analytics_config.txt";
        AMAnalytics config;
        try (Reader reader = new FileReader(configPath, StandardCharsets.UTF_8)) {
            config = new Gson().fromJson(reader, AMAnalytics.class);
        }
        start(config.getStatUrl(), System.out);
        System.out.println("Stat server listening at " + config.getStatUrl());
    }

    public static HttpServer start(String statUrl, PrintStream out) throws IOException {
        URI uri = URI.create(statUrl);
        HttpServer server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext(uri.getPath().isEmpty() ? "/" : uri.getPath(), exchange -> handle(exchange, out));
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, PrintStream out) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
        } else {
            try {
                JsonArray events = JsonParser.parseString(body).getAsJsonArray();
                for (JsonElement event : events) {
                    event.getAsJsonObject();
                }
                synchronized (out) {
                    out.println("Batch of " + events.size() + " events, Cookie: "
                            + exchange.getRequestHeaders().getFirst("Cookie"));
                    for (JsonElement event : events) {
                        out.println("  " + event);
                    }
                }
            } catch (JsonParseException | IllegalStateException e) {
                status = 400;
                out.println("Rejected, not a JSON array of events: " + e.getMessage());
            }
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }
}
