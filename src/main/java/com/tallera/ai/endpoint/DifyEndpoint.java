/*
 * Exposes routes under /balde-dify that hand requests to DifyService: plain POST and GET calls, a
 * streaming POST answered with server-sent events, and multipart file uploads. Each handler
 * rebuilds the target path from the segment Spring captures plus whatever follows it in the raw
 * request URI, so nested paths reach the service intact. The GET handler also carries over the
 * query string. These lookups read the current servlet request through RequestContextHolder, so
 * they only work on the thread handling that request.
 */
package com.tallera.ai.endpoint;

import com.tallera.ai.service.DifyService;

import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.codec.ServerSentEvent;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.multipart.MultipartFile;

import reactor.core.publisher.Flux;

@RestController
@RequestMapping("/balde-dify")
public class DifyEndpoint {
    private final DifyService difyService;

    public DifyEndpoint(DifyService difyService) {
        this.difyService = difyService;
    }

    @PostMapping("/{endpoint}/**")
    public ResponseEntity<String> forwardPost(@PathVariable String endpoint,
                                                @RequestBody(required = false) String requestBody) {
        // For POST /balde-dify/chat-messages/abc, endpoint is "chat-messages" and the remainder is
        // "/abc", giving "chat-messages/abc" with no leading slash.
        String fullEndpoint = endpoint + extractRemainingPath(endpoint);
        return difyService.forwardRequest(fullEndpoint, HttpMethod.POST, requestBody);
    }

    @PostMapping("/stream/{endpoint}/**")
    public Flux<ServerSentEvent<String>> streamChat(@PathVariable String endpoint,
                                                    @RequestBody(required = false) String requestBody) {
        // The search prefix includes "stream/", so the remainder is measured after
        // /balde-dify/stream/{endpoint} and the stream segment itself is not forwarded.
        String fullEndpoint = endpoint + extractRemainingPath("stream/" + endpoint);
        return difyService.streamRequest(fullEndpoint, requestBody);
    }

    @GetMapping("/{endpoint}/**")
    public ResponseEntity<String> forwardGet(@PathVariable String endpoint) {
        String fullEndpoint = endpoint + extractRemainingPath(endpoint);
        String queryString = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes())
                .getRequest()
                .getQueryString();
        // Only a non-empty query string is appended, so no bare "?" is added.
        if (queryString != null && !queryString.isEmpty()) {
            fullEndpoint += "?" + queryString;
        }
        return difyService.forwardRequest(fullEndpoint, HttpMethod.GET, null);
    }

    /**
     * Returns what follows the first /balde-dify/{endpoint} in the raw, still-encoded request URI,
     * adding a leading slash if it lacks one; the result is empty when the prefix is not found or
     * nothing follows it. Example: URI /app/balde-dify/files/upload/x with endpoint "files/upload"
     * gives "/x".
     */
    private String extractRemainingPath(String endpoint) {
        String requestUri = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes())
                .getRequest()
                .getRequestURI();
        String basePath = "/balde-dify/" + endpoint;
        int basePathIndex = requestUri.indexOf(basePath);
        if (basePathIndex == -1) {
            return "";
        }
        String remainingPath = requestUri.substring(basePathIndex + basePath.length());
        if (!remainingPath.isEmpty() && !remainingPath.startsWith("/")) {
            return "/" + remainingPath;
        }
        return remainingPath;
    }

    @PostMapping(value = "/files/{endpoint}/**", consumes = "multipart/form-data")
    public ResponseEntity<String> uploadFile(@PathVariable String endpoint, @RequestPart("file") MultipartFile file,
                                             @RequestParam MultiValueMap<String, String> formFields) {
        // formFields holds every request parameter, query parameters included, and is sent on
        // together with the file part.
        String fullEndpoint = endpoint + extractRemainingPath("files/" + endpoint);
        return difyService.uploadFile(fullEndpoint, file, formFields);
    }
}
