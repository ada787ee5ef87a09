/*
 * Boots the whole application on a random port and points its Dify base URL at a JDK HttpServer
 * started in the same process on a free loopback port. Each test calls a /balde-dify route through
 * WebTestClient and then checks what the fake upstream saw. The upstream writes the method, URI
 * and Authorization header, and separately the body, into static fields. It writes them before it
 * replies, so once the client has the response the fields describe that call. Every call
 * overwrites them, so a check is only valid for the request made just before it.
 */
package com.tallera.ai.endpoint;

import static org.assertj.core.api.Assertions.assertThat;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.http.client.MultipartBodyBuilder;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.reactive.function.BodyInserters;

// The service against a fake Dify upstream that records the last call and gives one reply to all.
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class DifyEndpointTest {
    /**
     * The reply is two server-sent events, each ended by a blank line; plain routes must hand it
     * back byte for byte, while the stream route is checked only for its data lines.
     */
    private static final String REPLY = "data: {\"answer\": \"one\"}\n\ndata: {\"answer\": \"two\"}\n\n";
    /**
     * These fields are written on the upstream server's thread and read by the test thread after
     * the response has arrived.
     */
    private static String seenCall;
    private static String seenBody;

    @Autowired
    private WebTestClient client;

    @DynamicPropertySource
    static void difySettings(DynamicPropertyRegistry registry) throws IOException {
        // Port 0 lets the system choose a free port, and a backlog of 0 means the system default;
        // the server is started here so that its port is known before the context reads base-url.
        HttpServer upstream = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        upstream.createContext("/", DifyEndpointTest::record);
        upstream.start();
        // The base URL ends in /v1/, so the route's remaining path is joined with a single slash;
        // for example, /balde-dify/chat-messages must reach /v1/chat-messages.
        registry.add("kanq.dify.base-url", () -> "http://localhost:" + upstream.getAddress().getPort() + "/v1/");
        registry.add("kanq.dify.api-key", () -> "test-key");
    }

    private static void record(HttpExchange exchange) throws IOException {
        // Closing the exchange at the end of the block completes it, including after a failure
        // part way through.
        try (exchange) {
            // getRequestURI keeps the query string, so a GET records as, for example, "GET
            // /v1/messages?user=u1&conversation_id=c1 Bearer test-key".
            seenCall = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Authorization");
            // The upload test depends on the whole body being read as UTF-8 so that its multipart
            // framing can be matched as text.
            seenBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] reply = REPLY.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
            // Giving the exact length lets the client know where the body ends without chunked
            // encoding.
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
        }
    }

    @Test
    void postIsForwardedWithNothingAddedToItsPath() {
        // Equality with REPLY shows that a non-stream route passes the upstream body through
        // unchanged, even though it is an event stream.
        client.post().uri("/balde-dify/chat-messages").contentType(MediaType.APPLICATION_JSON).bodyValue("{\"query\": \"hi\"}")
                .exchange().expectBody(String.class).isEqualTo(REPLY);
        // The client's own API key must not be seen here; the service must send the configured key
        // as a Bearer token.
        assertThat(seenCall).isEqualTo("POST /v1/chat-messages Bearer test-key");
        assertThat(seenBody).isEqualTo("{\"query\": \"hi\"}");
    }

    @Test
    void getKeepsItsQueryStringAndAddsNoneWhenThereIsNone() {
        client.get().uri("/balde-dify/messages?user=u1&conversation_id=c1").exchange().expectBody(String.class).isEqualTo(REPLY);
        assertThat(seenCall).isEqualTo("GET /v1/messages?user=u1&conversation_id=c1 Bearer test-key");
        // Without a query, the recorded URI must have no trailing "?" or empty query added.
        client.get().uri("/balde-dify/messages").exchange().expectStatus().isOk();
        assertThat(seenCall).isEqualTo("GET /v1/messages Bearer test-key");
    }

    @Test
    void streamSendsTheUpstreamEventsBackAsServerSentEvents() {
        // The /stream segment is dropped from the upstream path, and the reply must come back with
        // an event-stream content type.
        client.post().uri("/balde-dify/stream/chat-messages").contentType(MediaType.APPLICATION_JSON).bodyValue("{\"query\": \"hi\"}")
                .exchange().expectHeader().contentTypeCompatibleWith(MediaType.TEXT_EVENT_STREAM)
                .expectBody(String.class).value(events -> assertThat(events)
                        .containsSubsequence("data: {\"answer\": \"one\"}\n", "data: {\"answer\": \"two\"}\n"));
        assertThat(seenCall).isEqualTo("POST /v1/chat-messages Bearer test-key");
    }

    @Test
    void fileIsUploadedAsMultipartToTheSubPath() {
        MultipartBodyBuilder parts = new MultipartBodyBuilder();
        // The first "files" segment selects the upload route, and the rest, files/upload, becomes
        // the upstream path under /v1/.
        parts.part("file", "file bytes".getBytes(StandardCharsets.UTF_8)).filename("note.txt");
        parts.part("user", "u1");
        client.post().uri("/balde-dify/files/files/upload").body(BodyInserters.fromMultipartData(parts.build()))
                .exchange().expectBody(String.class).isEqualTo(REPLY);
        assertThat(seenCall).isEqualTo("POST /v1/files/upload Bearer test-key");
        // Each part's headers must be followed by a blank line, then its content, then CRLF, so
        // the parts must arrive intact inside multipart framing.
        assertThat(seenBody).contains("name=\"file\"; filename=\"note.txt\"", "\r\n\r\nfile bytes\r\n", "name=\"user\"", "\r\n\r\nu1\r\n");
    }
}
