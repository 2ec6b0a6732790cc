/*
 * Calls Main.main directly to check both start paths, then logs out from the templates window and
 * checks that the saved token is gone.
 */
package com.pelranix.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.pelranix.Main;
import com.pelranix.session.DesktopSessionManager;

import org.junit.jupiter.api.Test;

class StartAndLogoutTest extends UiTest {

    @Test
    void startsOnTheLoginWindowWhenTheBackendRefusesTheSavedToken() throws Exception {
        // Shaped like a token with three dot-separated parts but not issued by the backend, so
        // validateToken fails and the login window opens.
        DesktopSessionManager.getInstance().createLoginSession("not.a-valid.token");
        Main.main(new String[0]);
        window(LoginWindow.class);
    }

    @Test
    void startsOnTheTemplatesWithAnAcceptedSessionAndLogsOut() throws Exception {
        login();
        Main.main(new String[0]);
        window(TemplatesWindow.class);
        click("Logout");
        assertEquals("Are you sure you want to logout?", answer("Yes"));
        window(LoginWindow.class);
        assertNull(DesktopSessionManager.getInstance().getToken());
    }
}
