/*
 * Holds the Dify API key and base URL, which Spring binds from properties under kanq.dify; relaxed
 * binding lets kanq.dify.api-key fill apiKey, and unset properties stay null.
 */
package com.tallera.ai.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "kanq.dify")
public class DifyConfig {
    private String apiKey;
    private String baseUrl;

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }
}
