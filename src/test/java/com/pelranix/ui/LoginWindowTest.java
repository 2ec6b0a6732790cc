/*
 * Drives the login window through its three refusals, in the order it checks them, and through a
 * login that opens the templates window with the user's name and saves the token.
 */
package com.pelranix.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelranix.session.DesktopSessionManager;

import java.util.List;

import javax.swing.JLabel;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

class LoginWindowTest extends UiTest {

    @Test
    void refusesAnEmptyEmailAnEmptyPasswordAndAWrongPassword() throws Exception {
        // Index 0 is used as the email field and index 1 as the password field throughout.
        List<JTextComponent> fields = fields(openLogin());
        click("Login");
        assertEquals("Please enter your email", answer("OK"));
        type(fields.get(0), "ada@example.com");
        click("Login");
        assertEquals("Please enter your password", answer("OK"));
        type(fields.get(1), "wrong");
        click("Login");
        // The backend's 401 reaches the dialog after the window's own prefix, as the IOException
        // text that NetworkManager builds from the status and the body's error field.
        assertEquals("Login failed: HTTP 401: Invalid email or password", answer("OK"));
    }

    @Test
    void opensTheTemplatesWithTheUsersName() throws Exception {
        LoginWindow login = openLogin();
        List<JTextComponent> fields = fields(login);
        // The spaces around the email must not stop the login from succeeding.
        type(fields.get(0), " ada@example.com ");
        type(fields.get(1), "secret");
        click("Login");
        window(TemplatesWindow.class);
        find(JLabel.class, "Ada Lovelace");
        assertNotNull(DesktopSessionManager.getInstance().getToken());
        // Polled rather than asserted at once, since the login window may close after the
        // templates window appears.
        waitFor("the login window to close", () -> !login.isShowing());
    }

    private static LoginWindow openLogin() throws Exception {
        show(() -> new LoginWindow());
        return window(LoginWindow.class);
    }
}
