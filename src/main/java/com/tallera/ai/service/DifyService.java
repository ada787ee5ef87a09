/*
 * Sends requests to the configured base URL with the API key as a bearer token, using a blocking
 * RestTemplate for JSON calls and multipart uploads and a reactive WebClient for streamed replies.
 * Each target URL is the base URL concatenated directly with the endpoint string, with no
 * separator added. Successful blocking replies come back as a ResponseEntity; RestTemplate's
 * default error handler throws for 4xx and 5xx replies. The streaming call turns each received
 * text chunk into a server-sent event.
 */
package com.tallera.ai.service;

import com.tallera.ai.config.DifyConfig;

import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.codec.ServerSentEvent;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientRequestException;

import reactor.core.publisher.Flux;
import reactor.util.retry.Retry;

@Service
public class DifyService {
    private static final Logger log = LoggerFactory.getLogger(DifyService.class);
    /**
     * The constructor also assigns this field, so the service works when created with new, as
     * DifyAutoConfiguration does.
     */
    @Autowired
    private DifyConfig difyConfig;

    /**
     * Built without a base URL, so each streaming call supplies the full URI.
     */
    private final WebClient webClient;  
    private final RestTemplate restTemplate = new RestTemplate();

    // 通过构造函数注入配置
    public DifyService(DifyConfig difyConfig) {
        this.webClient = WebClient.builder().build();
        this.difyConfig = difyConfig;
    }

    /**
     * The body is labelled JSON whatever the method; GET calls pass a null body, so only headers
     * are sent.
     */
    public ResponseEntity<String> forwardRequest(String endpoint, HttpMethod method, String requestBody) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("Authorization", "Bearer " + difyConfig.getApiKey());
        headers.set("Content-Type", "application/json");

        HttpEntity<String> entity = new HttpEntity<>(requestBody, headers);
        String url = difyConfig.getBaseUrl() + endpoint;

        return restTemplate.exchange(url, method, entity, String.class);
    }

    public Flux<ServerSentEvent<String>> streamRequest(String endpoint, String requestBody) {
        return webClient.post()
                .uri(difyConfig.getBaseUrl() + endpoint)
                .headers(httpHeaders -> {
                    httpHeaders.setContentType(MediaType.APPLICATION_JSON);
                    httpHeaders.setBearerAuth(difyConfig.getApiKey());
                })
                .bodyValue(requestBody)
                .retrieve()
                .bodyToFlux(String.class)
                .retryWhen(Retry.backoff(3, Duration.ofSeconds(1)).filter(e -> e instanceof WebClientRequestException))
                .delayElements(Duration.ofMillis(50))
                .map(response -> {
                    // Example: chunk "abc" becomes " abc\n\n"; a chunk already ending in a blank
                    // line gets only the leading space.
                    String formattedResponse = " " + response;
                    if (!formattedResponse.endsWith("\n\n")) {
                        formattedResponse += "\n\n"; // 确保以SSE格式结尾
                    }
                    return ServerSentEvent.<String>builder().data(formattedResponse).build();
                })
                .onErrorResume(e -> {
                    log.error("Stream error: ", e);
                    return Flux.error(e);
                });
    }

    /**
     * Rebuilds the multipart body with the uploaded file as a resource under "file", followed by
     * each value of each other parameter under its own name.
     */
    public ResponseEntity<String> uploadFile(String endpoint, MultipartFile file, MultiValueMap<String, String> formFields) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("Authorization", "Bearer " + difyConfig.getApiKey());
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);

        MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
        body.add("file", file.getResource());  // 添加文件到请求体
        // addAll keeps every value of a repeated field name.
        formFields.forEach(body::addAll);

        HttpEntity<MultiValueMap<String, Object>> entity = new HttpEntity<>(body, headers);
        String url = difyConfig.getBaseUrl() + endpoint;

        return restTemplate.exchange(url, HttpMethod.POST, entity, String.class);
    }
}
