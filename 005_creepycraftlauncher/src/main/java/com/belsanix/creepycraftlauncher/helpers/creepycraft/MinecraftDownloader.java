/*
 * Fetches one url into a file asynchronously, using the shared client and its base-url rewrite.
 * The body is streamed into a temporary file in the target's folder and then moved onto the
 * target, so a broken transfer never leaves a partial file under the target name. Each failure
 * (bad url, non-200 status, I/O error, exception from the send) is logged and becomes false.
 */
package com.belsanix.creepycraftlauncher.helpers.creepycraft;

import com.belsanix.creepycraftlauncher.helpers.HttpClientProvider;
import com.belsanix.creepycraftlauncher.helpers.logger.LauncherLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CompletableFuture;

public class MinecraftDownloader {
    /**
     * Downloads url into target (through a temporary file beside it). Completes with true when the
     * server answered 200 and the file was written, else false; it never completes exceptionally.
     */
    public static CompletableFuture<Boolean> downloadFile(String url, Path target) {
        HttpRequest request;
        try {
            // HttpClientProvider.uri throws IllegalArgumentException for a malformed url and
            // NullPointerException for a null one, so both end here before any request is sent.
            request = HttpRequest.newBuilder(HttpClientProvider.uri(url)).GET().build();
        } catch (IllegalArgumentException | NullPointerException e) {
            LauncherLogger.errorL("DOWNLOADER", "Bad url: " + url, e);
            return CompletableFuture.completedFuture(false);
        }
        return HttpClientProvider.getClient()
                .sendAsync(request, HttpResponse.BodyHandlers.ofInputStream())
                .thenApply(response -> {
                    // Try-with-resources closes the body stream on every path, including the
                    // non-200 one, where the body is never read.
                    try (InputStream in = response.body()) {
                        if (response.statusCode() != 200) {
                            LauncherLogger.warnL("DOWNLOADER", "HTTP " + response.statusCode() + " for " + url);
                            return false;
                        }
                        Path parent = target.toAbsolutePath().getParent();
                        Files.createDirectories(parent);
                        // The temp file sits in the target's own folder and its name starts with
                        // the target's name: brigadier-1.1.8.jar, then random characters, then
                        // .part.
                        Path temp = Files.createTempFile(parent, target.getFileName().toString(), ".part");
                        try {
                            Files.copy(in, temp, StandardCopyOption.REPLACE_EXISTING);
                            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
                        } catch (IOException | RuntimeException ex) {
                            // The temp file is removed before rethrowing. An IOException is then
                            // caught by the outer catch, while a RuntimeException escapes to
                            // exceptionally.
                            try {
                                Files.deleteIfExists(temp);
                            } catch (IOException suppressed) {
                                ex.addSuppressed(suppressed);
                            }
                            throw ex;
                        }
                        return true;
                    } catch (IOException e) {
                        LauncherLogger.errorL("DOWNLOADER", "Cannot save " + url + " to " + target, e);
                        return false;
                    }
                })
                .exceptionally(e -> {
                    LauncherLogger.errorL("DOWNLOADER", "Cannot download " + url, e);
                    return false;
                });
    }
}
