/*
 * Builds every response once, at construction, into a map keyed by request path: JSON documents
 * are serialised with Gson, and jar bodies are assembled in memory. One handler then answers the
 * two auth pages from the posted form fields, and any other path from the map or with 404.
 * Download entries carry SHA-1 or SHA-256 digests and sizes computed from the same bytes the
 * server returns. Session tokens live in a concurrent map for as long as the process runs.
 */
package launcherserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import launcherserver.game.GameMain;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * Stand-in for the hosts the CreepyCraft launcher talks to: the account server, the modpack
 * server, the launcher update server and the game's version, asset, Fabric meta and maven
 * servers. One HTTP server on 127.0.0.1 serves them all, each under its host name as the first
 * path segment (the launcher's setting creepycraft.baseUrl maps https://host/x to BASE/host/x).
 * The files are a tiny tree made at start; the client jar holds the stand-in game main.
 * Users: "nick:email:password" entries, comma separated, in -Dstandin.users.
 */
public class StandInServer {
    public static final String LOADER = "0.14.21";
    private final HttpServer server;
    private final String base;
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String[]> users = new HashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Gson gson = new Gson();

    public StandInServer(int port, String users, String launcherVersion, boolean critical, byte[] launcherJar) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        for (String user : users.split(",")) {
            String[] u = user.split(":");
            addUser(u[0], u[1], u[2]);
        }
        buildTree(launcherVersion, critical, launcherJar);
        server.createContext("/", this::handle);
        server.start();
    }

    public void addUser(String nick, String email, String password) {
        users.put(nick, new String[]{email, password});
    }

    public String getBase() {return base;}
    public int getPort() {return server.getAddress().getPort();}
    public void stop() {server.stop(0);}

    private void buildTree(String launcherVersion, boolean critical, byte[] launcherJar) throws IOException {
        // game version data, client jar and libraries
        JsonObject manifest = new JsonObject();
        JsonArray versions = new JsonArray();
        versions.add(obj("id", "1.20.1", "type", "release", "url", base + "/piston-meta.mojang.com/v1/packages/1.20.1.json"));
        manifest.add("versions", versions);
        // The real version_manifest_v2.json also has a latest object and gives each version sha1,
        // time and releaseTime; this one lists only id, type and url.
        put("/piston-meta.mojang.com/mc/game/version_manifest_v2.json", manifest);

        JsonObject objects = new JsonObject();
        for (String asset : new String[]{"lang/en_us.json", "icons/icon_16x16.png"}) {
            byte[] data = ("stand-in asset " + asset).getBytes(StandardCharsets.UTF_8);
            String hash = hash("SHA-1", data);
            files.put("/resources.download.minecraft.net/" + hash.substring(0, 2) + "/" + hash, data);
            JsonObject o = new JsonObject();
            o.addProperty("hash", hash);
            o.addProperty("size", data.length);
            objects.add(asset, o);
        }
        JsonObject index = new JsonObject();
        index.add("objects", objects);
        JsonObject version = new JsonObject();
        version.addProperty("id", "1.20.1");
        version.add("assetIndex", download(put("/piston-meta.mojang.com/v1/packages/5.json", index), null));
        version.getAsJsonObject("assetIndex").addProperty("id", "5");
        JsonObject downloads = new JsonObject();
        downloads.add("client", download(put("/piston-data.mojang.com/v1/objects/client.jar", clientJar()), null));
        version.add("downloads", downloads);
        JsonArray libraries = new JsonArray();
        libraries.add(library("com.mojang:brigadier:1.1.8", "com/mojang/brigadier/1.1.8/brigadier-1.1.8.jar", null));
        libraries.add(library("org.lwjgl:lwjgl:3.3.1:natives-linux", "org/lwjgl/lwjgl/3.3.1/lwjgl-3.3.1-natives-linux.jar", "linux"));
        libraries.add(library("org.lwjgl:lwjgl:3.3.1:natives-windows", "org/lwjgl/lwjgl/3.3.1/lwjgl-3.3.1-natives-windows.jar", "windows"));
        version.add("libraries", libraries);
        // Mojang's real version JSON also carries mainClass, arguments and javaVersion; this one
        // has only id, assetIndex, downloads and libraries.
        put("/piston-meta.mojang.com/v1/packages/1.20.1.json", version);

        // Fabric meta and maven
        JsonArray loaders = new JsonArray();
        JsonObject loader = new JsonObject();
        loader.add("loader", obj("version", LOADER));
        loader.getAsJsonObject("loader").addProperty("stable", true);
        // Fabric meta's real loader list gives each entry an intermediary object next to loader,
        // and its loader object also has build, maven and separator; here there is only the
        // loader's version and stable.
        loaders.add(loader);
        put("/meta.fabricmc.net/v2/versions/loader/1.20.1", loaders);
        // Fabric's real loader profile names Fabric's own launch class as mainClass and lists more
        // libraries; here mainClass is GameMain and the only library is the loader jar.
        JsonObject profile = obj("id", "fabric-loader-" + LOADER + "-1.20.1", "inheritsFrom", "1.20.1", "mainClass", GameMain.class.getName());
        JsonArray fabricLibs = new JsonArray();
        fabricLibs.add(obj("name", "net.fabricmc:fabric-loader:" + LOADER, "url", base + "/maven.fabricmc.net/"));
        profile.add("libraries", fabricLibs);
        put("/meta.fabricmc.net/v2/versions/loader/1.20.1/" + LOADER + "/profile/json", profile);
        files.put("/maven.fabricmc.net/net/fabricmc/fabric-loader/" + LOADER + "/fabric-loader-" + LOADER + ".jar",
                jar(null, Map.of("fabric.mod.json", "{\"id\":\"fabricloader\"}".getBytes(StandardCharsets.UTF_8))));

        // modpack
        JsonArray mods = new JsonArray();
        for (String mod : new String[]{"creepy-core.jar", "creepy-mobs.jar"}) {
            byte[] data = jar(null, Map.of("fabric.mod.json", ("{\"id\":\"" + mod + "\"}").getBytes(StandardCharsets.UTF_8)));
            String url = base + "/modpack.example/launcher/mods/" + mod;
            files.put(url.substring(base.length()), data);
            JsonObject m = obj("name", mod, "sha256", hash("SHA-256", data), "url", url);
            m.addProperty("size", data.length);
            mods.add(m);
        }
        JsonObject modpack = new JsonObject();
        modpack.add("mods", mods);
        put("/modpack.example/launcher/modpack_manifest.json", modpack);

        // launcher update
        String jarUrl = base + "/www.launcher-downloads.example/download/launcher.jar";
        files.put(jarUrl.substring(base.length()), launcherJar);
        JsonObject launcher = obj("version", launcherVersion, "url", jarUrl);
        launcher.addProperty("critical", critical);
        put("/www.launcher-downloads.example/download/launcher_manifest.json", launcher);
    }

    private JsonObject library(String name, String path, String os) throws IOException {
        byte[] data = jar(null, Map.of(os == null ? "README.txt" : "liblwjgl.so",
                ("stand-in " + name).getBytes(StandardCharsets.UTF_8)));
        JsonObject artifact = download(data, path);
        files.put("/libraries.minecraft.net/" + path, data);
        JsonObject downloads = new JsonObject();
        downloads.add("artifact", artifact);
        JsonObject lib = obj("name", name);
        lib.add("downloads", downloads);
        if (os != null) {
            JsonObject rule = obj("action", "allow");
            rule.add("os", obj("name", os));
            JsonArray rules = new JsonArray();
            rules.add(rule);
            lib.add("rules", rules);
        }
        return lib;
    }

    /** The client jar: the stand-in game main class and a manifest. */
    private static byte[] clientJar() throws IOException {
        String entry = GameMain.class.getName().replace('.', '/') + ".class";
        try (InputStream in = GameMain.class.getClassLoader().getResourceAsStream(entry)) {
            return jar(GameMain.class.getName(), Map.of(entry, in.readAllBytes()));
        }
    }

    private static byte[] jar(String mainClass, Map<String, byte[]> entries) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (mainClass != null) manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, mainClass);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(bytes, manifest)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                JarEntry je = new JarEntry(e.getKey());
                je.setTime(0);
                out.putNextEntry(je);
                out.write(e.getValue());
            }
        }
        return bytes.toByteArray();
    }

    /** Serves data under path; returns it for its download entry. */
    private byte[] put(String path, Object json) {
        byte[] data = json instanceof byte[] b ? b : gson.toJson(json).getBytes(StandardCharsets.UTF_8);
        files.put(path, data);
        return data;
    }

    private JsonObject download(byte[] data, String path) {
        String url = null;
        for (Map.Entry<String, byte[]> e : files.entrySet()) if (e.getValue() == data) url = base + e.getKey();
        JsonObject d = new JsonObject();
        if (path != null) {
            d.addProperty("path", path);
            url = base + "/libraries.minecraft.net/" + path;
        }
        d.addProperty("sha1", hash("SHA-1", data));
        d.addProperty("size", data.length);
        d.addProperty("url", url);
        return d;
    }

    private static JsonObject obj(String... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.addProperty(kv[i], kv[i + 1]);
        return o;
    }

    private static String hash(String algorithm, byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        System.out.println("[stand-in] " + ex.getRequestMethod() + " " + path);
        try (ex) {
            if (path.equals("/launcher.example/auth/login.php") || path.equals("/launcher.example/auth/check_session.php")) {
                Map<String, String> form = new HashMap<>();
                for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                    String[] kv = pair.split("=", 2);
                    if (kv.length == 2) form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                }
                send(ex, 200, gson.toJson(path.endsWith("login.php") ? login(form) : checkSession(form)).getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] data = files.get(path);
            if (data == null) send(ex, 404, "not found".getBytes(StandardCharsets.UTF_8));
            else send(ex, 200, data);
        }
    }

    private JsonObject login(Map<String, String> form) {
        String nick = form.getOrDefault("login", "");
        String[] user = users.get(nick);
        if (user == null || !user[0].equalsIgnoreCase(form.getOrDefault("email", "")) || !user[1].equals(form.get("password"))) {
            return answer(false, "Wrong nick, email or password", null);
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, nick);
        return withToken(answer(true, "Logged in", nick), token);
    }

    private JsonObject checkSession(Map<String, String> form) {
        String token = form.getOrDefault("sessionToken", "");
        String nick = sessions.get(token);
        return nick == null ? answer(false, "Session expired", null) : withToken(answer(true, "Session valid", nick), token);
    }

    private static JsonObject answer(boolean success, String message, String login) {
        JsonObject o = obj("message", message, "login", login);
        o.addProperty("success", success);
        return o;
    }

    private static JsonObject withToken(JsonObject o, String sessionToken) {
        o.addProperty("sessionToken", sessionToken);
        o.addProperty("launchToken", UUID.randomUUID().toString());
        return o;
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Arguments: [port]. Settings: standin.users, standin.launcherVersion, standin.critical, standin.launcherJar. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        String jar = System.getProperty("standin.launcherJar");
        StandInServer s = new StandInServer(port,
                System.getProperty("standin.users", "Steve:steve@example.org:creeper"),
                System.getProperty("standin.launcherVersion", "1.0.4"),
                Boolean.getBoolean("standin.critical"),
                jar == null ? jar(null, Map.of()) : Files.readAllBytes(Path.of(jar)));
        System.out.println("Stand-in server on " + s.getBase() + " (set -Dcreepycraft.baseUrl=" + s.getBase() + ")");
    }
}
