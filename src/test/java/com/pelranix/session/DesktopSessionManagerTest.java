/*
 * Saves a hand-built token through the session, reads the first and last names back from its
 * middle part, and checks that logout clears both the token and the names.
 */
package com.pelranix.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class DesktopSessionManagerTest {
    private final DesktopSessionManager session = DesktopSessionManager.getInstance();

    @Test
    void savesReadsAndClearsTheTokenAndItsNames() {
        // Starts with logout because the preferences node persists between runs, so an earlier
        // token would break the empty-session checks.
        session.logout();
        assertNull(session.getToken());
        assertEquals("", session.getUserFirstName());
        assertEquals("", session.getUserLastName());

        String payload = "{\"sub\":\"1\",\"firstName\":\"Ada\",\"lastName\":\"Lovelace\"}";
        // Only the middle part is ever decoded, so the header and "sig" need not be real;
        // Base64.getUrlDecoder accepts the unpadded encoding.
        String token = "eyJhbGciOiJIUzI1NiJ9."
                + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".sig";
        session.createLoginSession(token);
        assertEquals(token, session.getToken());
        assertEquals("Ada", session.getUserFirstName());
        assertEquals("Lovelace", session.getUserLastName());

        session.logout();
        assertNull(session.getToken());
        assertEquals("", session.getUserFirstName());
    }
}
