/*
 * Checks that DifyAutoConfiguration registers a DifyService bean only when both kanq.dify settings
 * are present, using an ApplicationContextRunner that builds a small context from that one
 * configuration rather than booting the whole application.
 */
package com.tallera.ai.config;

import static org.assertj.core.api.Assertions.assertThat;

import com.tallera.ai.service.DifyService;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

class DifyAutoConfigurationTest {
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withUserConfiguration(DifyAutoConfiguration.class);

    @Test
    void makesDifyServiceOnlyWhenBothSettingsAreSet() {
        // With both the key and the base URL set, exactly one DifyService bean must exist.
        runner.withPropertyValues("kanq.dify.api-key=key", "kanq.dify.base-url=http://localhost/v1/")
                .run(context -> assertThat(context).hasSingleBean(DifyService.class));
        // ApplicationContextRunner is immutable, so this run starts from the bare runner and does
        // not inherit the base URL set above; with the key alone, no service bean may appear.
        runner.withPropertyValues("kanq.dify.api-key=key")
                .run(context -> assertThat(context).doesNotHaveBean(DifyService.class));
    }
}
