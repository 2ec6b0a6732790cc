package com.pelranix.network;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javax.json.Json;
import javax.json.JsonObject;

/**
 * Sends JSON requests to the backend, with "Authorization: Bearer <token>" when a token is set.
 * Each call returns the response body; a status outside 2xx throws an IOException that carries
 * the status and the server's error message.
 */
public class NetworkManager {
    private static final String AUTH_URL = "https://www.nfc-portal.example/api/auth";
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    private final String token;

    public NetworkManager(String token) {
        this.token = token;
    }

    /**
     * Logs in and returns the token that the backend answers.
     */
    public String authenticate(String email, String password) throws IOException {
        String body = Json.createObjectBuilder().add("email", email).add("password", password).build().toString();
        return readObject(post(AUTH_URL, body)).getString("token", null);
    }

    public String get(String url) throws IOException {
        return send("GET", url, null);
    }

    public String post(String url, String jsonBody) throws IOException {
        return send("POST", url, jsonBody);
    }

    public String put(String url, String jsonBody) throws IOException {
        return send("PUT", url, jsonBody);
    }

    public String delete(String url) throws IOException {
        return send("DELETE", url, null);
    }

    private String send(String method, String url, String jsonBody) throws IOException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
                .method(method, jsonBody == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(jsonBody))
                .header("Content-Type", "application/json");
        if (token != null && !token.isEmpty()) {
            request.header("Authorization", "Bearer " + token);
        }
        HttpResponse<String> response;
        try {
            response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Request interrupted", e);
        }
        if (response.statusCode() / 100 != 2) {
            throw new IOException("HTTP " + response.statusCode() + ": " + errorMessage(response.body()));
        }
        return response.body();
    }

    /**
     * The "error" or "message" field of a JSON error body, or else the body itself.
     */
    private static String errorMessage(String body) {
        try {
            JsonObject error = readObject(body);
            return error.getString("error", error.getString("message", body));
        } catch (RuntimeException e) {
            return body;
        }
    }

    private static JsonObject readObject(String json) {
        return Json.createReader(new StringReader(json)).readObject();
    }
}
