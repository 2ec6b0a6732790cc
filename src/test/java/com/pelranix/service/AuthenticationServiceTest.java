/*
 * Walks AuthenticationService through no session, login, a damaged saved token and logout,
 * checking that its token calls agree with DesktopSessionManager and with what the backend
 * accepts.
 */
package com.pelranix.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelranix.session.DesktopSessionManager;
import com.pelranix.ui.UiTest;

import org.junit.jupiter.api.Test;

class AuthenticationServiceTest extends UiTest {

    @Test
    void tokenCallsFollowTheSessionAndTheBackend() {
        AuthenticationService service = new AuthenticationService();
        // Before any login the service reports the token as "", whereas the session manager itself
        // answers null.
        assertEquals("", service.getToken());
        assertFalse(service.hasToken());
        assertFalse(service.validateToken());

        assertTrue(service.login("ada@example.com", "secret").isSuccess());
        assertTrue(service.hasToken());
        assertEquals(DesktopSessionManager.getInstance().getToken(), service.getToken());
        assertTrue(service.validateToken());

        String token = service.getToken();
        // Swapping the last two characters for xx keeps the token's three-part shape but spoils
        // its signature part, so a fresh service reading the saved token must see it refused.
        DesktopSessionManager.getInstance().createLoginSession(token.substring(0, token.length() - 2) + "xx");
        assertFalse(new AuthenticationService().validateToken());

        assertTrue(service.logout().isSuccess());
        assertFalse(service.hasToken());
        assertFalse(service.validateToken());
    }
}
