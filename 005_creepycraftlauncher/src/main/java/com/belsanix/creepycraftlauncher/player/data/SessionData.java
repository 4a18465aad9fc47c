package com.belsanix.creepycraftlauncher.player.data;

/** A remembered login: nick, email and the session token the account server gave. */
public class SessionData {
    private String login;
    private String email;
    private String sessionToken;

    public SessionData(String login, String email, String sessionToken) {
        this.login = login;
        this.email = email;
        this.sessionToken = sessionToken;
    }

    public String getLogin() {return login;}
    public String getEmail() {return email;}
    public String getSessionToken() {return sessionToken;}
}
