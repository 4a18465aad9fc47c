package com.belsanix.creepycraftlauncher.screens.helpers.auth;

/** Answer of the account server to a login or a session check; called on the render thread. */
public interface AuthCallback {
    void onResult(boolean success, String message, String login, String sessionToken, String launchToken);
}
