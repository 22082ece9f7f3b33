/*
 * Starts Spring Boot, scanning all of cn.ps1 so the cn.ps1.aolai services and repositories are
 * created too.
 */
package cn.ps1.soar;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Starts the organisation service.
 */
@SpringBootApplication(scanBasePackages = "cn.ps1")
public class SoarApplication {
    public static void main(String[] args) {
        SpringApplication.run(SoarApplication.class, args);
    }
}
