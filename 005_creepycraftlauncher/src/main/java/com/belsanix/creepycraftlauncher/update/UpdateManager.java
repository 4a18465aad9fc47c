/*
 * Decides whether a launcher update exists by fetching a JSON manifest over the shared HTTP client
 * into UpdateData and comparing its version with the one stored in launcher_version.txt.
 * checkForUpdate chains the fetch, the local read and the comparison, yielding the manifest only
 * when the remote version is higher and null otherwise. Network, HTTP and parsing failures are
 * logged and turned into null rather than passed on as exceptions. setLauncherVersion rewrites the
 * same file so later checks compare against the installed version.
 */
package com.belsanix.creepycraftlauncher.update;

import com.google.gson.Gson;
import com.belsanix.creepycraftlauncher.helpers.HttpClientProvider;
import com.belsanix.creepycraftlauncher.helpers.creepycraft.CreepyCraftFolder;
import com.belsanix.creepycraftlauncher.helpers.logger.LauncherLogger;
import com.belsanix.creepycraftlauncher.update.data.UpdateData;

import java.io.IOException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

public class UpdateManager {
    private static final String LAUNCHER_MANIFEST_URL = "https://www.launcher-downloads.example/download/launcher_manifest.json";
    /**
     * Built-in version used to create the version file when it is missing and as the fallback when
     * reading it fails.
     */
    private static final String LAUNCHER_VERSION = "1.0.4";

    // --- Fetch launcher json
    public CompletableFuture<UpdateData> fetchLauncherManifest() {
        HttpRequest httpRequest = HttpRequest.newBuilder()
                .uri(HttpClientProvider.uri(LAUNCHER_MANIFEST_URL))
                .build();

        Gson gson = new Gson();
        return HttpClientProvider.getClient().sendAsync(httpRequest, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    // Throwing here hands non-200 replies to the exceptionally stage below, so
                    // callers get null.
                    if (response.statusCode() != 200) throw new RuntimeException("Server error: " + response.statusCode());

                    String respString = response.body();
                    // Gson fills UpdateData's version, url and critical fields by matching JSON
                    // keys.
                    return gson.fromJson(respString, UpdateData.class);
                })
                .exceptionally(e -> {
                    LauncherLogger.errorL("LAUNCHER_MANIFEST", "No response from launcher manifest: \n", e);
                    return null;
                });
    }

    // --- Check for newer version
    public boolean isNewerVersion(String localStrVersion, String remoteStrVersion) {
        // Compares dot-separated parts as integers, padding the shorter list with zeros: "1.0.4"
        // vs "1.0.10" returns true at 4 < 10, "1.0" vs "1.0.0" returns false as all parts tie.
        String[] localVersion = localStrVersion.split("\\.");
        String[] remoteVersion = remoteStrVersion.split("\\.");
        int maxLength = Math.max(localVersion.length, remoteVersion.length);
        for (int i = 0; i < maxLength; i++) {
            String localStr = i < localVersion.length ? localVersion[i] : "0";
            String remoteStr = i < remoteVersion.length ? remoteVersion[i] : "0";
            // A non-numeric part throws NumberFormatException; inside checkForUpdate that lands in
            // its exceptionally stage.
            int local = Integer.parseInt(localStr);
            int remote = Integer.parseInt(remoteStr);
            if (local < remote) return true;
            if (local > remote) return false;
        }
        return false;
    }

    // --- Get version
    public String getLocalVersion() {
        Path file = CreepyCraftFolder.getMinecraftDir().resolve("launcher_version.txt");
        try {
            // The first call creates the file holding LAUNCHER_VERSION, so later calls read it
            // back.
            if (Files.exists(file)) return Files.readString(file);
            else {
                Files.writeString(file, LAUNCHER_VERSION);
                return LAUNCHER_VERSION;
            }
        } catch (IOException e) {
            LauncherLogger.errorL("LAUNCHER_UPDATE", "Cannot check local version: \n", e);
            return LAUNCHER_VERSION;
        }
    }

    // --- Check for update
    public CompletableFuture<UpdateData> checkForUpdate() {
        return fetchLauncherManifest()
                .thenApply(data -> {
                    // Null means the fetch already failed and was logged.
                    if (data == null) {
                        LauncherLogger.warnL("LAUNCHER_UPDATE", "Cannot check updates.");
                        return null;
                    }
                    String local = getLocalVersion();
                    String remote = data.getVersion();
                    if (isNewerVersion(local, remote)) {
                        return data;
                    }
                    return null;
                })
                .exceptionally(e -> {
                    LauncherLogger.errorL("LAUNCHER_UPDATE", "Server-side or client-side has problems. Stacktrace: \n", e);
                    return null;
                });
    }

    // --- Rewrite version file
    public void setLauncherVersion(String newVersion) {
        Path file = CreepyCraftFolder.getMinecraftDir().resolve("launcher_version.txt");
        try {
            // Replaces the whole file content with the given string.
            Files.writeString(file, newVersion);
        } catch (IOException e) {
            LauncherLogger.errorL("LAUNCHER_UPDATE", "Cannot rewrite launcher version: \n", e);
        }
    }
}
