package com.pelranix.session;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.prefs.Preferences;

import javax.json.Json;
import javax.json.JsonObject;

/**
 * Keeps the login token in the user's preferences, so that the session outlives the program.
 * The user's names are read from the token's claims (the backend's token is a JWT).
 */
public class DesktopSessionManager {
    private static final String TOKEN_KEY = "token";
    private static final DesktopSessionManager INSTANCE = new DesktopSessionManager();

    private final Preferences preferences = Preferences.userNodeForPackage(DesktopSessionManager.class);

    private DesktopSessionManager() {
    }

    public static DesktopSessionManager getInstance() {
        return INSTANCE;
    }

    public void createLoginSession(String token) {
        preferences.put(TOKEN_KEY, token);
        flush();
    }

    /**
     * Returns the saved token, or null when there is none.
     */
    public String getToken() {
        return preferences.get(TOKEN_KEY, null);
    }

    public void logout() {
        preferences.remove(TOKEN_KEY);
        flush();
    }

    public String getUserFirstName() {
        return claim("firstName");
    }

    public String getUserLastName() {
        return claim("lastName");
    }

    /**
     * A text claim of the saved token, or "" when there is no token or no such claim.
     */
    private String claim(String name) {
        String token = getToken();
        String[] parts = token == null ? new String[0] : token.split("\\.");
        if (parts.length < 2) {
            return "";
        }
        try {
            String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
            JsonObject claims = Json.createReader(new StringReader(payload)).readObject();
            return claims.getString(name, "");
        } catch (RuntimeException e) {
            return "";
        }
    }

    private void flush() {
        try {
            preferences.flush();
        } catch (java.util.prefs.BackingStoreException e) {
            throw new IllegalStateException("Could not save the session", e);
        }
    }
}
