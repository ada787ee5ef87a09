// A stand-in for the Dify API, for running this service here: only what its routes call, on loopback.
// No language model: an answer gives the query's words back. Run: java stubs/DifyStub.java <port> <api-key>
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DifyStub {
    // Each conversation's exchanges as JSON objects, oldest first, joined by commas.
    private static final Map<String, String> conversations = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                byte[] body = exchange.getRequestBody().readAllBytes();
                if (!("Bearer " + args[1]).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    send(exchange, 401, "{\"code\": \"unauthorized\"}");
                    return;
                }
                switch (exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()) {
                    case "POST /v1/chat-messages" -> chat(exchange, new String(body, UTF_8));
                    case "GET /v1/messages" -> messages(exchange);
                    case "POST /v1/files/upload" -> upload(exchange, new String(body, ISO_8859_1));
                    default -> send(exchange, 404, "{\"code\": \"not_found\"}");
                }
            }
        });
        server.start();
    }

    private static void chat(HttpExchange exchange, String json) throws IOException {
        String query = field(json, "query");
        if (query == null || query.isBlank()) {
            send(exchange, 400, "{\"code\": \"invalid_param\"}");
            return;
        }
        String conversationId = field(json, "conversation_id");
        conversationId = conversationId == null || conversationId.isEmpty() ? UUID.randomUUID().toString() : conversationId;
        String messageId = quote(UUID.randomUUID().toString());
        String[] words = query.trim().split("\\s+");
        String answer = quote(String.join(" ", words));
        String conversation = ", \"conversation_id\": " + quote(conversationId);
        conversations.merge(conversationId, "{\"id\": " + messageId + conversation + ", \"query\": " + quote(query) + ", \"answer\": " + answer + "}",
                (older, newer) -> older + ", " + newer);
        String ids = "\"message_id\": " + messageId + conversation;
        if (!"streaming".equals(field(json, "response_mode"))) {
            send(exchange, 200, "{\"event\": \"message\", " + ids + ", \"answer\": " + answer + "}");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.sendResponseHeaders(200, 0);
        for (String word : words) {
            exchange.getResponseBody().write(("data: {\"event\": \"message\", " + ids + ", \"answer\": " + quote(word) + "}\n\n").getBytes(UTF_8));
            exchange.getResponseBody().flush();
        }
        exchange.getResponseBody().write(("data: {\"event\": \"message_end\", " + ids + "}\n\n").getBytes(UTF_8));
    }

    private static void messages(HttpExchange exchange) throws IOException {
        Matcher id = Pattern.compile("(?:^|&)conversation_id=([^&]*)").matcher(String.valueOf(exchange.getRequestURI().getRawQuery()));
        // Only a data array is returned here, without the limit and has_more fields that the Dify
        // messages list also gives.
        send(exchange, 200, "{\"data\": [" + (id.find() ? conversations.getOrDefault(URLDecoder.decode(id.group(1), UTF_8), "") : "") + "]}");
    }

    // The body comes as ISO-8859-1, one char a byte, so that the file's size is a length.
    private static void upload(HttpExchange exchange, String body) throws IOException {
        String boundary = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).replaceAll(".*boundary=\"?([^\";]+).*", "$1");
        Matcher file = Pattern.compile("name=\"file\"; filename=\"([^\"]*)\"\r\n(?:(?i:content-type): (\\S+)\r\n|.+\r\n)*\r\n").matcher(body);
        if (!file.find()) {
            send(exchange, 400, "{\"code\": \"no_file_uploaded\"}");
            return;
        }
        // This reply lacks the extension, created_by and created_at fields of Dify's upload reply,
        // and the file itself is not kept.
        send(exchange, 201, "{\"id\": " + quote(UUID.randomUUID().toString())
                + ", \"name\": " + quote(new String(file.group(1).getBytes(ISO_8859_1), UTF_8))
                + ", \"size\": " + (body.indexOf("\r\n--" + boundary, file.end()) - file.end())
                + ", \"mime_type\": " + quote(file.group(2) == null ? "text/plain" : file.group(2)) + "}");
    }

    private static String field(String json, String name) {
        Matcher value = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*+)\"").matcher(json);
        return value.find() ? Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)").matcher(value.group(1)).replaceAll(escape -> Matcher.quoteReplacement(
                escape.group(1).length() > 1 ? String.valueOf((char) Integer.parseInt(escape.group(1).substring(1), 16))
                : escape.group(1).equals("/") ? "/" : escape.group().translateEscapes())) : null;
    }

    private static String quote(String value) {
        return "\"" + Pattern.compile("[\"\\\\\\x00-\\x1f]").matcher(value)
                .replaceAll(c -> Matcher.quoteReplacement(String.format("\\u%04x", (int) c.group().charAt(0)))) + "\"";
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
