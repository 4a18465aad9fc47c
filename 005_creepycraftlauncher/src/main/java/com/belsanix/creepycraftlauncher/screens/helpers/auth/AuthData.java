/*
 * Immutable holder for one login attempt. AuthHelper.login sends the login, email and password as
 * form fields and passes the answer to the callback. The remember flag is not part of the form.
 */
package com.belsanix.creepycraftlauncher.screens.helpers.auth;

/** A login request: what the user typed and who gets the answer. */
public class AuthData {
    private final String login;
    private final String password;
    private final String email;
    private final boolean remember;
    private final AuthCallback callback;

    public AuthData(String login, String password, String email, boolean remember, AuthCallback callback) {
        this.login = login;
        this.password = password;
        this.email = email;
        this.remember = remember;
        this.callback = callback;
    }

    public String getLogin() {return login;}
    public String getPassword() {return password;}
    public String getEmail() {return email;}
    public boolean isRemember() {return remember;}
    public AuthCallback getCallback() {return callback;}
}
