package com.pelranix.service;

import com.pelranix.network.ApiResponse;
import com.pelranix.network.NetworkManager;
import com.pelranix.session.DesktopSessionManager;

/**
 * Service class for handling authentication operations.
 */
public class AuthenticationService {

    private static final String TAG = "AuthenticationService";
    private static final String AUTH_URL = "https://www.nfc-portal.example/api/auth";

    private final DesktopSessionManager sessionManager;
    private NetworkManager networkManager;

    /**
     * Builds the NetworkManager from any token already saved in the session. An empty string
     * stands in for a missing token, so the constructor never passes null.
     */
    public AuthenticationService() {
        this.sessionManager = DesktopSessionManager.getInstance();
        // Create NetworkManager with stored token from previous login (if any)
        String storedToken = sessionManager.getToken();
        this.networkManager = new NetworkManager(storedToken != null ? storedToken : "");
    }

    /**
     * Sends the login request to the API using the NetworkManager.
     *
     * @param email    The user's email
     * @param password The user's password
     * @return ApiResponse containing success or an error message
     */
    public ApiResponse<String> login(String email, String password) {
        // Any exception, including one from authenticate, becomes an error response, so this
        // method never throws to its caller.
        try {
            // Authenticate and store the token
            String token = networkManager.authenticate(email, password);

            // A null or empty token counts as a failed login and leaves the session untouched. On
            // success the session is saved first, then the NetworkManager is replaced so later
            // calls send the new token.
            if (token != null && !token.isEmpty()) {
                // Save the session using DesktopSessionManager
                sessionManager.createLoginSession(token);

                // Create a new NetworkManager with the received token
                networkManager = new NetworkManager(token);

                // Request user info; the result is not used further
                try {
                    // Use absolute URL for auth/me endpoint
                    networkManager.get("https://www.nfc-portal.example/api/auth/me");
                } catch (Exception e) {
                    // A failure fetching user info is only logged, and the login still succeeds.
                    System.err.println("Error getting user info after login: " + e.getMessage());
                }

                System.out.println("Login successful with JWT token");
                return ApiResponse.success("Login successful");
            } else {
                return ApiResponse.error("Invalid credentials or server error");
            }

        } catch (Exception e) {
            System.err.println("Login exception: " + e.getMessage());
            return ApiResponse.error("Login failed: " + e.getMessage());
        }
    }

    /**
     * Get the current JWT token for API requests.
     */
    public String getToken() {
        String token = sessionManager.getToken();
        // Returns an empty string instead of null, so callers can test isEmpty() directly.
        return token != null ? token : "";
    }

    /**
     * Check if user has a valid token (doesn't validate with server).
     */
    public boolean hasToken() {
        String token = sessionManager.getToken();
        return token != null && !token.isEmpty();
    }

    /**
     * Logs out the current user by clearing session data.
     *
     * @return ApiResponse containing success/failure
     */
    public ApiResponse<String> logout() {
        // The session is cleared before the NetworkManager is reset. If clearing throws, the old
        // manager keeps its token.
        try {
            sessionManager.logout();
            // Reset NetworkManager with empty token
            networkManager = new NetworkManager("");
            return ApiResponse.success("Logout successful");
        } catch (Exception e) {
            System.err.println("Logout exception: " + e.getMessage());
            return ApiResponse.error("Logout failed: " + e.getMessage());
        }
    }

    /**
     * Checks if the current session is valid by verifying with the backend.
     *
     * @return true if valid, false otherwise
     */
    public boolean validateToken() {
        // The response is matched as text, with or without a space after the colon. Any other
        // formatting, or any exception, counts as invalid.
        try {
            String token = getToken(); // uses sessionManager.getToken()
            // No request is sent without a stored token.
            if (token.isEmpty()) {
                return false;
            }

            // Check with backend if the token is valid
            // Use absolute URL for validation endpoint
            String response = networkManager.get("https://www.nfc-portal.example/api/auth/validate");

            // The token is valid if the response reports it as valid
            return response.contains("\"valid\":true") || response.contains("\"valid\": true");

        } catch (Exception e) {
            System.err.println("Token validation error: " + e.getMessage());
            return false;
        }
    }
}
