/*
 * Brings the game folder up to date for one fixed version on a worker thread. It reads the version
 * list, saves that version's JSON, picks the first stable loader listed for it and saves its
 * profile, then gathers every needed file into one task list. Tasks whose file already exists with
 * the expected size are dropped; the rest download one by one with progress reported, native jars
 * are unpacked, and the result carries an install status derived from what was found and fetched.
 * Any exception becomes an ERROR result, not a failed future.
 */
package com.belsanix.creepycraftlauncher.helpers;

import com.belsanix.creepycraftlauncher.helpers.LoaderStatus.InstallStatus;
import com.belsanix.creepycraftlauncher.helpers.creepycraft.CreepyCraftFolder;
import com.belsanix.creepycraftlauncher.helpers.creepycraft.MinecraftDownloader;
import com.belsanix.creepycraftlauncher.helpers.data.GameHelper;
import com.belsanix.creepycraftlauncher.helpers.fabric.FabricFileDownloader;
import com.belsanix.creepycraftlauncher.helpers.fabric.data.FabricLibrary;
import com.belsanix.creepycraftlauncher.helpers.fabric.data.FabricProfile;
import com.belsanix.creepycraftlauncher.helpers.logger.LauncherLogger;
import com.belsanix.creepycraftlauncher.helpers.minecraft.data.MinecraftLibrary;
import com.belsanix.creepycraftlauncher.helpers.minecraft.data.MinecraftVersion;
import com.belsanix.creepycraftlauncher.helpers.minecraft.data.downloads.Download;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Brings the game folder up to date: the 1.20.1 version JSON, client jar, libraries, natives,
 * assets, the newest stable Fabric loader profile and its libraries. Files already present with
 * the expected size are kept.
 */
public class GameDownloader {
    private static final String VERSION = "1.20.1";
    private static final String VERSION_MANIFEST_URL = "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json";
    private static final String FABRIC_LOADERS_URL = "https://meta.fabricmc.net/v2/versions/loader/" + VERSION;
    private static final String ASSETS_URL = "https://resources.download.minecraft.net/";
    private static final String DEFAULT_JAVA_ARGS = "-Xmx2G -XX:+UseG1GC";

    /**
     * A size of 0 means unknown: isPresent then accepts any existing file, which is how loader
     * libraries are checked.
     */
    private record FileTask(String url, Path target, long size) {}

    /** Never completes exceptionally: failures give the status ERROR. */
    public static CompletableFuture<GameHelper> downloadAll(DownloadProgressListener listener) {
        // supplyAsync without an executor runs download on the common pool, so listener calls come
        // from that thread.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return download(listener);
            } catch (Exception e) {
                LauncherLogger.errorL("GAME_DOWNLOADER", "Download failed", e);
                listener.onProgress("Ошибка загрузки!", 0f);
                return new GameHelper(InstallStatus.ERROR, null, null, DEFAULT_JAVA_ARGS);
            }
        });
    }

    /**
     * install is decided before anything is written: it is true only when the client jar is
     * missing at the start.
     */
    private static GameHelper download(DownloadProgressListener listener) throws IOException {
        Path mcDir = CreepyCraftFolder.getMinecraftDir();
        Path librariesDir = mcDir.resolve("libraries");
        Path clientJar = mcDir.resolve("versions/" + VERSION + "/" + VERSION + ".jar");
        boolean install = !Files.exists(clientJar);
        Gson gson = new Gson();

        listener.onProgress("Получение данных о версии...", 0f);
        String versionUrl = null;
        // Scans the whole list and keeps the last entry whose id matches; with no match the check
        // below throws.
        for (JsonElement v : fetchJson(VERSION_MANIFEST_URL).getAsJsonObject().getAsJsonArray("versions")) {
            if (VERSION.equals(v.getAsJsonObject().get("id").getAsString())) {
                versionUrl = v.getAsJsonObject().get("url").getAsString();
            }
        }
        if (versionUrl == null) throw new IOException("Version " + VERSION + " not in the manifest");
        // The version JSON is saved in the versions folder as well as parsed.
        String versionJson = fetch(versionUrl, mcDir.resolve("versions/" + VERSION + "/" + VERSION + ".json"));
        MinecraftVersion version = gson.fromJson(versionJson, MinecraftVersion.class);

        listener.onProgress("Получение данных Fabric...", 0f);
        String loader = null;
        // Takes the first entry marked stable, in the order the service lists them.
        for (JsonElement l : fetchJson(FABRIC_LOADERS_URL).getAsJsonArray()) {
            JsonObject info = l.getAsJsonObject().getAsJsonObject("loader");
            if (info.get("stable").getAsBoolean()) {
                loader = info.get("version").getAsString();
                break;
            }
        }
        if (loader == null) throw new IOException("No stable Fabric loader for " + VERSION);
        String profileUrl = FABRIC_LOADERS_URL + "/" + loader + "/profile/json";
        String profileId = "fabric-loader-" + loader + "-" + VERSION;
        FabricProfile profile = gson.fromJson(
                fetch(profileUrl, mcDir.resolve("versions/" + profileId + "/" + profileId + ".json")), FabricProfile.class);

        List<FileTask> tasks = new ArrayList<>();
        Download client = version.getDownloads().getClient();
        tasks.add(new FileTask(client.getUrl(), clientJar, client.getSize()));
        for (MinecraftLibrary lib : version.getLibraries()) {
            // Libraries not allowed on this system, or without an artifact download, are skipped;
            // the natives loop below repeats the same test.
            if (!lib.isAllowed() || lib.getDownloads() == null || lib.getDownloads().getArtifact() == null) continue;
            Download artifact = lib.getDownloads().getArtifact();
            tasks.add(new FileTask(artifact.getUrl(), librariesDir.resolve(artifact.getPath()), artifact.getSize()));
        }
        for (FabricLibrary lib : profile.getLibraries()) {
            // Loader libraries carry no size here, so 0 is passed and any existing file counts as
            // present.
            tasks.add(new FileTask(FabricFileDownloader.toUrl(lib), librariesDir.resolve(FabricFileDownloader.toPath(lib.getName())), 0));
        }

        Path assetsDir = mcDir.resolve("assets");
        String indexJson = fetch(version.getAssetIndex().getUrl(),
                assetsDir.resolve("indexes/" + version.getAssetIndex().getId() + ".json"));
        for (Map.Entry<String, JsonElement> e : JsonParser.parseString(indexJson).getAsJsonObject().getAsJsonObject("objects").entrySet()) {
            String hash = e.getValue().getAsJsonObject().get("hash").getAsString();
            // Assets are stored by hash under a folder named by its first two characters, for
            // example hash ab12… goes to objects/ab/ab12…, and the same path is used on the
            // server.
            String sub = hash.substring(0, 2) + "/" + hash;
            tasks.add(new FileTask(ASSETS_URL + sub, assetsDir.resolve("objects/" + sub), e.getValue().getAsJsonObject().get("size").getAsLong()));
        }

        // Filtering after all tasks are built means tasks.size() counts only missing or
        // wrong-sized files, so an empty list means nothing changed.
        tasks.removeIf(GameDownloader::isPresent);
        for (int i = 0; i < tasks.size(); i++) {
            FileTask task = tasks.get(i);
            // The fraction is reported before each download, so with 4 tasks it goes 0, 0.25, 0.5,
            // 0.75; 1 comes only at the natives step.
            listener.onProgress("Скачивание: " + task.target().getFileName(), (float) i / tasks.size());
            // join blocks this worker until the file is fetched; a false result aborts the run,
            // which downloadAll turns into ERROR.
            if (!MinecraftDownloader.downloadFile(task.url(), task.target()).join()) {
                throw new IOException("Cannot download " + task.url());
            }
        }

        listener.onProgress("Распаковка нативных библиотек...", 1f);
        // Natives are unpacked on every run, even when nothing was downloaded, and
        // REPLACE_EXISTING overwrites earlier copies.
        for (MinecraftLibrary lib : version.getLibraries()) {
            if (lib.isAllowed() && lib.isNatives() && lib.getDownloads() != null && lib.getDownloads().getArtifact() != null) {
                unpackNatives(librariesDir.resolve(lib.getDownloads().getArtifact().getPath()), mcDir.resolve("bin/natives"));
            }
        }

        // INSTALL wins when the client jar was missing at the start; otherwise an empty task list
        // gives ALREADY_CURRENT and any download gives UPDATE.
        InstallStatus status = install ? InstallStatus.INSTALL : tasks.isEmpty() ? InstallStatus.ALREADY_CURRENT : InstallStatus.UPDATE;
        LauncherLogger.infoL("GAME_DOWNLOADER", "Downloaded " + tasks.size() + " files, status " + status);
        listener.onProgress("Готово!", 1f);
        return new GameHelper(status, version, profile, DEFAULT_JAVA_ARGS);
    }

    private static boolean isPresent(FileTask task) {
        try {
            // A file whose size can't be read counts as missing and is downloaded again.
            return Files.isRegularFile(task.target()) && (task.size() <= 0 || Files.size(task.target()) == task.size());
        } catch (IOException e) {
            return false;
        }
    }

    /** Downloads url into target and returns its text. */
    private static String fetch(String url, Path target) throws IOException {
        // The file is written to target first and then read back with Files.readString, which
        // decodes UTF-8.
        if (!MinecraftDownloader.downloadFile(url, target).join()) throw new IOException("Cannot download " + url);
        return Files.readString(target);
    }

    private static JsonElement fetchJson(String url) throws IOException {
        // Lists that are only parsed go to a temp file deleted in finally, even when parsing
        // fails.
        Path temp = Files.createTempFile("creepycraft", ".json");
        try {
            return JsonParser.parseString(fetch(url, temp));
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    private static void unpackNatives(Path jar, Path nativesDir) throws IOException {
        Files.createDirectories(nativesDir);
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (entry.isDirectory() || entry.getName().startsWith("META-INF")) continue;
                // Only the entry's file name is kept, so nested paths land flat in one natives
                // folder and, for equal names, the last one written wins.
                Path out = nativesDir.resolve(Path.of(entry.getName()).getFileName().toString());
                // Files.copy reads only the current entry from the zip stream, leaving it ready
                // for getNextEntry.
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
