/*
 * Shows a fixed-size login form that checks that email and password are non-empty and then calls
 * AuthenticationService.login on a background thread. While the call runs, a progress bar is shown
 * and the login button is disabled. Back on the event thread, the frame is disposed and a
 * TemplatesWindow is opened on success, or the error text is shown in a dialog. The constructor
 * builds the components in setupUI before setting frame properties. Those component fields are
 * read later by loginUser. A separate link-styled button opens the registration page in the
 * default browser.
 */
package com.pelranix.ui;

import com.pelranix.network.ApiResponse;
import com.pelranix.service.AuthenticationService;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Login Window for NTAG424 Desktop Application
 */
public class LoginWindow extends JFrame {

    /**
     * Opened by the register button; a malformed value raises URISyntaxException, which the
     * handler reports in a dialog.
     */
    private static final String REGISTRATION_URL = "https://www.nfc-portal.example/register";

    // UI Components
    private JTextField inputEmail;
    /**
     * Assigned in setupUI and read in loginUser, so setupUI must run before any login attempt.
     */
    private JPasswordField inputPassword;
    private JButton btnLogin;
    private JButton btnRegister;
    /**
     * Shown together with btnLogin being disabled as the loading state, and reset together when
     * the result arrives.
     */
    private JProgressBar progressBar;

    // Service
    private final AuthenticationService authService;

    public LoginWindow() {
        // Created before setupUI; its constructor seeds its network client with any token already
        // held by the session manager.
        this.authService = new AuthenticationService();

        setupUI();
        setTitle("NfcPortal Login");
        // Applies only when the user closes the window; the dispose() call after a successful
        // login does not trigger it, so the templates window keeps running.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setSize(400, 450);
        setLocationRelativeTo(null);
        setResizable(false);
    }

    private void setupUI() {
        // Main panel with vertical layout
        JPanel mainPanel = new JPanel();
        // Y_AXIS stacks the components top to bottom in the order they are added at the end of
        // this method.
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(30, 40, 30, 40));

        // Logo/Icon
        URL resource = getClass().getResource("/icon.png");
        // A missing icon is only logged, and the form is laid out without a logo.
        if (resource == null) {
            System.err.println("Resource not found: /icon.png");
        } else {
            ImageIcon icon = new ImageIcon(resource);
            JLabel logoLabel = new JLabel(icon);
            logoLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
            logoLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 30, 0));
            mainPanel.add(logoLabel);
        }

        // Email Input
        JLabel emailLabel = new JLabel("Email:");
        emailLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

        inputEmail = new JTextField(20);
        // Unbounded width but preferred height lets BoxLayout widen the field without stretching
        // it vertically; the same is done for the password field.
        inputEmail.setMaximumSize(new Dimension(Integer.MAX_VALUE, inputEmail.getPreferredSize().height));

        // Password Input
        JLabel passwordLabel = new JLabel("Password:");
        passwordLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        passwordLabel.setBorder(BorderFactory.createEmptyBorder(15, 0, 0, 0));

        inputPassword = new JPasswordField(20);
        inputPassword.setMaximumSize(new Dimension(Integer.MAX_VALUE, inputPassword.getPreferredSize().height));

        // Login Button
        btnLogin = new JButton("Login");
        btnLogin.setAlignmentX(Component.CENTER_ALIGNMENT);
        btnLogin.setBorder(BorderFactory.createEmptyBorder(10, 40, 10, 40));
        // Runs on the event thread; loginUser validates the input there before handing off to a
        // worker thread.
        btnLogin.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                loginUser();
            }
        });

        // Progress Bar (initially hidden)
        progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);
        progressBar.setVisible(false);
        progressBar.setAlignmentX(Component.CENTER_ALIGNMENT);
        progressBar.setBorder(BorderFactory.createEmptyBorder(15, 0, 15, 0));

        // Register Section
        JLabel registerLabel = new JLabel("Don't have an account?");
        registerLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        registerLabel.setBorder(BorderFactory.createEmptyBorder(25, 0, 5, 0));

        btnRegister = new JButton("Register here!");
        // Make it look like a link
        btnRegister.setForeground(new Color(21, 101, 192));
        btnRegister.setBorderPainted(false);
        btnRegister.setContentAreaFilled(false);
        btnRegister.setCursor(new Cursor(Cursor.HAND_CURSOR));
        btnRegister.setAlignmentX(Component.CENTER_ALIGNMENT);
        btnRegister.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                openRegistrationWebsite();
            }
        });

        // Add all components
        mainPanel.add(emailLabel);
        mainPanel.add(inputEmail);
        mainPanel.add(passwordLabel);
        mainPanel.add(inputPassword);
        // Fixed 25-pixel vertical gap between the password field and the login button.
        mainPanel.add(Box.createRigidArea(new Dimension(0, 25)));
        mainPanel.add(btnLogin);
        mainPanel.add(progressBar);
        mainPanel.add(registerLabel);
        mainPanel.add(btnRegister);

        add(mainPanel);
    }

    /**
     * Opens the registration website in the default browser
     */
    private void openRegistrationWebsite() {
        try {
            // Any IOException or URISyntaxException is turned into an error dialog rather than
            // propagated.
            Desktop.getDesktop().browse(new URI(REGISTRATION_URL));
        } catch (IOException | URISyntaxException e) {
            JOptionPane.showMessageDialog(this,
                "Could not open the registration website: " + e.getMessage(),
                "Error",
                JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Handles the login process
     */
    private void loginUser() {
        // Email is trimmed, so input of only spaces counts as empty; the password is taken as
        // typed, spaces included.
        String email = inputEmail.getText().trim();
        String password = new String(inputPassword.getPassword());

        // Validation
        if (email.isEmpty()) {
            // Email is checked before password, so with both empty only the email message appears
            // and focus goes to the email field.
            JOptionPane.showMessageDialog(this,
                "Please enter your email",
                "Error",
                JOptionPane.ERROR_MESSAGE);
            inputEmail.requestFocus();
            return;
        }

        if (password.isEmpty()) {
            JOptionPane.showMessageDialog(this,
                "Please enter your password",
                "Error",
                JOptionPane.ERROR_MESSAGE);
            inputPassword.requestFocus();
            return;
        }

        // Show loading state
        progressBar.setVisible(true);
        // Disabling the button keeps a second login from starting while the first request is still
        // running.
        btnLogin.setEnabled(false);

        // Perform login in background thread
        new Thread(() -> {
            // login catches its own exceptions and returns an error response, so this always
            // yields a response object rather than throwing.
            ApiResponse<String> response = authService.login(email, password);

            // Update UI on EDT
            SwingUtilities.invokeLater(() -> {
                // Loading state is cleared before the success and failure branches, so both leave
                // the form usable.
                progressBar.setVisible(false);
                btnLogin.setEnabled(true);

                if (response.isSuccess()) {
                    // Close login window and open main application
                    dispose();
                    // Open the templates window
                    SwingUtilities.invokeLater(() -> new TemplatesWindow().setVisible(true));
                } else {
                    // Shows the text carried by the ApiResponse, for example "Invalid credentials
                    // or server error" when no token came back.
                    JOptionPane.showMessageDialog(LoginWindow.this,
                        response.getErrorMessage(),
                        "Login Failed",
                        JOptionPane.ERROR_MESSAGE);
                }
            });
        }).start();
    }
}
