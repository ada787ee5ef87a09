/*
 * Starts the Spring Boot application, which scans for components and applies auto-configuration
 * from this package downward.
 */
package com.tallera.ai;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class DifyApplication {

    public static void main(String[] args) {
        SpringApplication.run(DifyApplication.class, args);
    }
}
