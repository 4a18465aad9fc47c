package com.belsanix.creepycraftlauncher.helpers;

import java.net.URI;
import java.net.http.HttpClient;
import java.time.Duration;

/**
 * One shared HTTP client. When the system property "creepycraft.baseUrl" (or the environment
 * variable CREEPYCRAFT_BASE_URL) is set, every https URL is fetched from that base instead, with its
 * host as the first path segment: https://host/path becomes BASE/host/path.
 */
public class HttpClientProvider {
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(15))
            .build();

    public static HttpClient getClient() {
        return CLIENT;
    }

    public static URI uri(String url) {
        String base = System.getProperty("creepycraft.baseUrl", System.getenv("CREEPYCRAFT_BASE_URL"));
        if (base != null && !base.isBlank() && url.startsWith("https://")) {
            url = base.replaceAll("/+$", "") + "/" + url.substring("https://".length());
        }
        return URI.create(url);
    }
}
