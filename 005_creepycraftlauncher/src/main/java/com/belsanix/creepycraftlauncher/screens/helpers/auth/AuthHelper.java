/*
 * Talks to the account server through form posts. login and checkSession both build a form and
 * hand it to post, which sends it asynchronously on the shared client, reads the JSON answer and
 * delivers its fields to the callback through Gdx.app.postRunnable. A running libGDX application
 * is therefore required for callbacks to fire.
 */
package com.belsanix.creepycraftlauncher.screens.helpers.auth;

import com.badlogic.gdx.Gdx;
import com.belsanix.creepycraftlauncher.helpers.HttpClientProvider;
import com.belsanix.creepycraftlauncher.helpers.logger.LauncherLogger;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Client of the account server. Both calls post a form and read a JSON answer
 * {success, message, login, sessionToken, launchToken}; the callback runs on the render thread.
 */
public class AuthHelper {
    /**
     * Both urls go through HttpClientProvider.uri, so a configured base url redirects them.
     */
    private static final String LOGIN_URL = "https://launcher.example/auth/login.php";
    private static final String CHECK_SESSION_URL = "https://launcher.example/auth/check_session.php";

    public void login(AuthData data) {
        // LinkedHashMap keeps the fields in the order login, email, password in the request body.
        Map<String, String> form = new LinkedHashMap<>();
        form.put("login", data.getLogin());
        form.put("email", data.getEmail());
        form.put("password", data.getPassword());
        post(LOGIN_URL, form, data.getCallback());
    }

    /**
     * Static, unlike login, so it can run without an AuthHelper instance.
     */
    public static void checkSession(String sessionToken, AuthCallback callback) {
        post(CHECK_SESSION_URL, Map.of("sessionToken", sessionToken), callback);
    }

    private static void post(String url, Map<String, String> form, AuthCallback callback) {
        // Values are URL-encoded as UTF-8 but keys are used as written; for example, a password a
        // b&c becomes a+b%26c.
        String body = form.entrySet().stream()
                .map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        HttpRequest request = HttpRequest.newBuilder(HttpClientProvider.uri(url))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build();
        HttpClientProvider.getClient().sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenAccept(response -> {
                    // A body that is not a JSON object throws here, which routes the failure to
                    // exceptionally below.
                    JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
                    // Success needs both status 200 and a true success field. A 401 answer that
                    // says success true still counts as a failure.
                    boolean success = response.statusCode() == 200 && json.has("success") && json.get("success").getAsBoolean();
                    String message = text(json, "message");
                    LauncherLogger.infoL("AUTH", url + ": " + success + " " + message);
                    Gdx.app.postRunnable(() -> callback.onResult(success, message,
                            text(json, "login"), text(json, "sessionToken"), text(json, "launchToken")));
                })
                .exceptionally(e -> {
                    // Reached on send failures and on any exception thrown in thenAccept. The
                    // message is the exception text, and String.valueOf turns a missing one into
                    // "null".
                    LauncherLogger.errorL("AUTH", "No answer from the account server", e);
                    Gdx.app.postRunnable(() -> callback.onResult(false, String.valueOf(e.getMessage()), null, null, null));
                    return null;
                });
    }

    private static String text(JsonObject json, String key) {
        JsonElement value = json.get(key);
        // Missing keys and JSON nulls both become null; other values are read as strings.
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
