/*
 * Publishes the OpenAPI document's title, version and description for the HTTP API, and lists a
 * single server.
 */
package com.quavera.config

import io.swagger.v3.oas.models.OpenAPI
import io.swagger.v3.oas.models.info.Info
import io.swagger.v3.oas.models.servers.Server
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class OpenApiConfig {

    /**
     * Because the server URL is the relative path "/", the API explorer and generated clients
     * target whichever host served the document.
     */
    @Bean
    fun quaveRaOpenApi(): OpenAPI =
        OpenAPI()
            .info(
                Info()
                    .title("QuaveRa Server API")
                    .version("v1")
                    .description("HTTP API for QuaveRa client synchronization."),
            ).servers(
                listOf(
                    Server()
                        .url("/")
                        .description("Current server"),
                ),
            )
}
