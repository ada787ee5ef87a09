/*
 * Registers a DifyService bean built from the bound DifyConfig properties, only when both
 * kanq.dify.api-key and kanq.dify.base-url are set and no other DifyService bean already exists in
 * the context.
 */
package com.tallera.ai.config;

import com.tallera.ai.service.DifyService;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties(DifyConfig.class)
@ConditionalOnProperty(prefix = "kanq.dify", name = {"api-key", "base-url"})
public class DifyAutoConfiguration {
    
    @Bean
    @ConditionalOnMissingBean
    public DifyService difyService(DifyConfig difyConfig) {
        return new DifyService(difyConfig);
    }
}
