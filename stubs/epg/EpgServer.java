/*
 * Stand-in for the EPG web service, which can't be reached here: a small HTTP server on the JDK
 * alone, listening on 127.0.0.1. Start it with `java stubs/epg/EpgServer.java PORT`.
 *
 * Channels and programme titles come from epg-data.txt beside this file. GET /channels gives the
 * channels; GET /programmes?start=S&stop=T gives every channel's programmes that start in [S, T);
 * POST /programmes with {"start":S,"stop":T,"channels":[ids]} gives them for those channels only.
 * Times are seconds since the epoch. Programmes are computed for the asked window, back to back
 * on a fixed grid per channel, so that one is on air at any time and a programme keeps its id
 * across requests. Every third carries an imageUrl on this server, GET /images/ID.png, a plain
 * image, served like an image host's without a token. Any other request without the token header
 * gets 401, an unknown path 404.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EpgServer {

    record Channel(long id, String language, String displayName, String category, String xmlId) {
    }

    record Title(String title, String genre) {
    }

    private static final List<Channel> channels = new ArrayList<>();
    private static final List<Title> titles = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path data = Path.of(EpgServer.class.getProtectionDomain().getCodeSource().getLocation().getPath())
                .resolveSibling("epg-data.txt");
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            String[] f = line.split(";");
            if (f[0].equals("channel")) {
                channels.add(new Channel(Long.parseLong(f[1]), f[2], f[3], f[4], f[5]));
            } else if (f[0].equals("title")) {
                titles.add(new Title(f[1], f[2]));
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", EpgServer::handle);
        server.start();
        System.out.println("EPG stand-in listening on http://127.0.0.1:" + port + "/");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (path.matches("/images/\\d+\\.png") && method.equals("GET")) {
                long id = Long.parseLong(path.replaceAll("\\D", ""));
                BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
                var graphics = image.createGraphics();
                graphics.setColor(Color.getHSBColor((id % 12) / 12f, 0.6f, 0.8f));
                graphics.fillRect(0, 0, 160, 90);
                graphics.dispose();
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                send(exchange, 200, "image/png", png.toByteArray());
            } else if (exchange.getRequestHeaders().getFirst("token") == null) {
                send(exchange, 401, "text/plain", "token missing".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/channels") && method.equals("GET")) {
                sendJson(exchange, channelsJson());
            } else if (path.equals("/programmes") && method.equals("GET")) {
                String query = String.valueOf(exchange.getRequestURI().getQuery());
                sendJson(exchange, programmesJson(exchange, number(query, "start=(\\d+)"), number(query, "stop=(\\d+)"), null));
            } else if (path.equals("/programmes") && method.equals("POST")) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Set<Long> ids = new TreeSet<>();
                Matcher list = Pattern.compile("\"channels\"\\s*:\\s*\\[([^\\]]*)]").matcher(body);
                if (list.find()) {
                    for (String id : list.group(1).split(",")) {
                        if (!id.isBlank()) {
                            ids.add(Long.parseLong(id.trim()));
                        }
                    }
                }
                sendJson(exchange, programmesJson(exchange, number(body, "\"start\"\\s*:\\s*(\\d+)"), number(body, "\"stop\"\\s*:\\s*(\\d+)"), ids));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static long number(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        if (!matcher.find()) {
            throw new IllegalArgumentException("missing " + regex);
        }
        return Long.parseLong(matcher.group(1));
    }

    private static String channelsJson() {
        StringBuilder json = new StringBuilder("[");
        for (Channel c : channels) {
            json.append(json.length() > 1 ? "," : "")
                    .append(String.format("{\"id\":%d,\"language\":%s,\"displayName\":%s,\"category\":%s,\"xmlId\":%s}",
                            c.id(), quote(c.language()), quote(c.displayName()), quote(c.category()), quote(c.xmlId())));
        }
        return json.append("]").toString();
    }

    /**
     * Channel n's programmes last 30, 45, 60 or 90 minutes; slot k of a channel covers
     * [k * length, (k + 1) * length).
     */
    private static String programmesJson(HttpExchange exchange, long start, long stop, Set<Long> ids) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        int[] minutes = {30, 45, 60, 90};
        StringBuilder json = new StringBuilder("[");
        for (Channel c : channels) {
            if (ids != null && !ids.contains(c.id())) {
                continue;
            }
            long length = minutes[(int) (c.id() % minutes.length)] * 60L;
            for (long k = (start + length - 1) / length; k * length < stop; k++) {
                Title t = titles.get((int) ((k + c.id()) % titles.size()));
                long id = c.id() * 10_000_000L + k % 10_000_000L;
                String imageUrl = k % 3 == 0 ? quote("http://" + host + "/images/" + id + ".png") : "null";
                String desc = k % 4 == 0 ? "null" : quote(t.title() + " vom " + (k % 28 + 1) + ". Tag, mit allem, was dazugehört.");
                json.append(json.length() > 1 ? "," : "")
                        .append(String.format("{\"id\":%d,\"title\":%s,\"subtitle\":%s,\"desc\":%s,\"genre\":%s,\"age\":%d,"
                                        + "\"imageUrl\":%s,\"start\":%d,\"stop\":%d,\"channelId\":%d,\"language\":%s,\"releaseYear\":%d}",
                                id, quote(t.title()), quote("Folge " + (k % 100)), desc, quote(t.genre()), (k % 4) * 6,
                                imageUrl, k * length, (k + 1) * length, c.id(), quote(c.language()), 1990 + k % 35));
            }
        }
        return json.append("]").toString();
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void sendJson(HttpExchange exchange, String json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
