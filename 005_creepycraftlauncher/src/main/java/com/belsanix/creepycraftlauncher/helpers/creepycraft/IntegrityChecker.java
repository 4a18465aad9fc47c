/*
 * Checks and repairs the mod files under the game's mods folder against a remote modpack manifest.
 * Every public check starts with fetchModsFromManifest, which downloads the manifest to a
 * temporary file, parses it with Gson and deletes the file again. The result is a list of ModInfo
 * entries, or null on any failure. checkIntegrity compares SHA-256 hashes, quickCheckIntegrity
 * compares file sizes, and repairMods re-downloads missing or wrongly sized files. All three pass
 * each manifest name through resolveModPath, so only paths inside the mods folder are touched.
 */
package com.belsanix.creepycraftlauncher.helpers.creepycraft;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.belsanix.creepycraftlauncher.helpers.logger.LauncherLogger;
import com.belsanix.creepycraftlauncher.helpers.minecraft.data.modpack.ModInfo;
import com.belsanix.creepycraftlauncher.helpers.minecraft.data.modpack.ModpackManifest;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

public class IntegrityChecker {
    /**
     * Resolved once per instance, so a later change to the Minecraft directory is not seen by an
     * existing checker.
     */
    private final Path modsDir = CreepyCraftFolder.getMinecraftDir().resolve("mods");
    /**
     * Static, so a value set through setManifestUrl applies to every instance's next fetch.
     */
    private static String manifestUrl = "https://modpack.example/launcher/modpack_manifest.json";

    /**
     * Completes with the manifest's mod list, or with null when the temp file cannot be created,
     * the download reports failure, reading fails or the JSON is malformed; it never completes
     * exceptionally from these cases.
     */
    private CompletableFuture<List<ModInfo>> fetchModsFromManifest() {
        try {
            Path modpackManifest = Files.createTempFile("modpack_manifest", ".json");
            return MinecraftDownloader.downloadFile(
                    manifestUrl,
                    modpackManifest
            ).thenApply(downloaded -> {
                // Stays null when the download returned false, which leads to the null result
                // below.
                ModpackManifest manifest = null;
                try {
                    Gson gson = new Gson();
                    if (downloaded) {
                        String json = Files.readString(modpackManifest);
                        manifest = gson.fromJson(json, ModpackManifest.class);
                    }
                    if (manifest == null) return null;
                    return manifest.getMods();
                }catch (IOException e){
                    LauncherLogger.errorL("MODPACK_MANIFEST","Cannot use manifest",e);
                }catch (JsonSyntaxException e){
                    LauncherLogger.errorL("MODPACK_MANIFEST","Json error: ",e);
                }finally {
                    // Runs on success and on failure, so the temporary manifest never outlives one
                    // fetch.
                    try {
                        Files.deleteIfExists(modpackManifest);
                    }catch (IOException ignored){}
                }
                return null;
            });
        }catch (IOException e){}

        // Reached only when the temp file could not be created, giving callers the same null
        // result as a failed download.
        return CompletableFuture.completedFuture(null);
    }

    // слоу проверка
    public CompletableFuture<List<String>> checkIntegrity() {
        // A null mod list from the fetch yields an empty problem list, so "no problems" also
        // covers "manifest unavailable".
        return fetchModsFromManifest().thenApply(mods -> {
            List<String> problems = new ArrayList<>();

            if (mods == null)
                return problems;

            for (ModInfo mod : mods) {
                // Entries whose names escape the mods folder are logged and skipped, not reported
                // as problems.
                Path modPath = resolveModPath(mod.getName());
                if (modPath == null) {
                    LauncherLogger.warnL("INTEGRITY_CHECK", "Mod path is outside of mods folder: " + mod.getName());
                    continue;
                }

                if (!Files.exists(modPath)) {
                    problems.add(mod.getName());
                    continue;
                }

                // Reads the whole file; a null hash from a read error differs from any non-null
                // manifest hash, so the mod is listed.
                String sha = computeSha256(modPath);
                if (!Objects.equals(sha, mod.getSha256())) {
                    problems.add(mod.getName());
                }
            }

            return problems;
        });
    }

    // быстрая проверка по размеру
    public CompletableFuture<List<String>> quickCheckIntegrity() {
        // Same flow as checkIntegrity but compares only Files.size with the manifest size, so no
        // file is read.
        return fetchModsFromManifest().thenApply(mods -> {
            List<String> problems = new ArrayList<>();

            // One failing size read ends the whole loop; the names collected before it are still
            // returned.
            try {
                if (mods == null)
                    return problems;

                for (ModInfo mod : mods) {
                    Path modPath = resolveModPath(mod.getName());
                    if (modPath == null) {
                        LauncherLogger.warnL("QUICK_CHECK", "Mod path is outside of mods folder: " + mod.getName());
                        continue;
                    }

                    if (!Files.exists(modPath)) {
                        problems.add(mod.getName());
                        continue;
                    }
                    if (Files.size(modPath) != mod.getSize()) {
                        problems.add(mod.getName()); // размер не совпал
                    }
                }
            }catch (IOException e){
                LauncherLogger.errorL("QUICK_CHECK","Cannot read size!",e);
            }

            return problems;
        });
    }

    /**
     * Streams the file through the digest in 8192-byte chunks, so large jars are not loaded into
     * memory. It returns 64 lowercase hex characters for the 32-byte hash, or null after logging
     * if reading fails.
     */
    public static String computeSha256(Path file) {
        byte[] buffer = new byte[8192];
        int count;
        try (InputStream in = Files.newInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            while ((count = in.read(buffer)) != -1) {
                digest.update(buffer, 0, count);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            LauncherLogger.errorL("SHA256","Cannot use SHA256",e);
        }catch (IOException e){
            LauncherLogger.errorL("SHA256_STREAM","Cannot stream SHA256",e);
        }
        return null;
    }

    /**
     * Completes with the names of mods that were downloaded successfully. Any exception in the
     * loop is logged and ends the loop, keeping the names gathered so far.
     */
    public CompletableFuture<List<String>> repairMods() {
        return fetchModsFromManifest().thenApply(mods -> {
            List<String> downloadedMods = new ArrayList<>();

            try{
                for (ModInfo mod : mods) {
                    Path modPath = resolveModPath(mod.getName());
                    if (modPath == null) {
                        LauncherLogger.warnL("REPAIR_MODS", "Mod path is outside of mods folder: " + mod.getName());
                        continue;
                    }
                    boolean needDownload = !Files.exists(modPath);
                    // Only presence and size decide a re-download; the hash is not checked here.
                    if (!needDownload && Files.size(modPath) != mod.getSize()) {
                        // размер не совпал
                        needDownload = true;
                    }

                    if (needDownload) {
                        // A manifest name such as "sub/a.jar" may point into a subfolder that does
                        // not exist yet.
                        Files.createDirectories(modPath.getParent());

                        // join blocks the thread running this stage, so mods download one after
                        // another.
                        boolean ok = MinecraftDownloader.downloadFile(mod.getUrl(), modPath).join();
                        if (ok) {
                            downloadedMods.add(mod.getName());
                        }else{
                            LauncherLogger.infoL("REPAIR_MODS","Cannot download this mod: \n" + mod.getName());
                        }
                    }
                }
            }catch (Exception e){
                LauncherLogger.errorL("REPAIR_MODS","CANNOT REPAIR MODS!",e);
            }

            return downloadedMods;
        });
    }

    /**
     * Normalizes before comparing so ".." segments cannot escape. For example "a.jar" maps to
     * mods/a.jar, "../a.jar" normalizes outside mods and gives null, and "" or "." resolves to the
     * folder itself and also gives null.
     */
    private Path resolveModPath(String name) {
        Path base = modsDir.toAbsolutePath().normalize();
        Path resolved = base.resolve(name).normalize();
        if (!resolved.startsWith(base) || resolved.equals(base)) {
            return null;
        }
        return resolved;
    }

    public static String getManifestUrl() {
        return manifestUrl;
    }

    /**
     * Affects only fetches started after the call.
     */
    public static void setManifestUrl(String manifestUrl) {
        IntegrityChecker.manifestUrl = manifestUrl;
    }
}
