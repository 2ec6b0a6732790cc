package com.pelranix;

import com.pelranix.service.AuthenticationService;
import com.pelranix.ui.LoginWindow;
import com.pelranix.ui.TemplatesWindow;

import javax.swing.SwingUtilities;

/**
 * Starts the application: a saved session that the backend still accepts opens the templates,
 * anything else the login window.
 */
public class Main {
    public static void main(String[] args) {
        boolean loggedIn = new AuthenticationService().validateToken();
        SwingUtilities.invokeLater(() -> (loggedIn ? new TemplatesWindow() : new LoginWindow()).setVisible(true));
    }
}
