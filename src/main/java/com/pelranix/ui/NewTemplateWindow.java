/*
 * Collects the settings for a new template and sends them to the server as JSON. The form takes a
 * name, a URL, a scan limit (or Unlimited) and three on/off options. createTemplate validates the
 * input on the event thread and then POSTs to the templates endpoint on a worker thread. It uses a
 * NetworkManager built with the session token read when the window was constructed. On success it
 * shows a message, disposes this window and asks the parent TemplatesWindow to refresh. On failure
 * it reports the error and re-enables the create button so the user can retry.
 */
package com.pelranix.ui;

import com.pelranix.network.NetworkManager;
import com.pelranix.session.DesktopSessionManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.json.Json;
import javax.json.JsonObjectBuilder;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class NewTemplateWindow extends JFrame {
    /**
     * Joined with TEMPLATES_ENDPOINT to form the POST target for new templates.
     */
    private static final String API_URL = "https://www.nfc-portal.example/api";
    private static final String TEMPLATES_ENDPOINT = "/templates";

    /**
     * Built once with the token read at construction; a later change of session token does not
     * reach this window.
     */
    private final NetworkManager networkManager;
    /**
     * May be null; createTemplate checks before calling refreshTemplates on it.
     */
    private final TemplatesWindow parentWindow;

    private JTextField nameField;
    private JTextField urlField;
    private JTextField scanLimitField;
    private JCheckBox useRandomUidCheckbox;
    private JCheckBox enableTagTamperCheckbox;
    private JCheckBox enableLrpAuthCheckbox;
    private JButton createButton;
    private JButton cancelButton;
    private JProgressBar progressBar;
    private JLabel statusLabel;
    private JCheckBox unlimitedScanLimitCheckbox;

    public NewTemplateWindow(TemplatesWindow parentWindow) {
        this.parentWindow = parentWindow;
        this.networkManager = new NetworkManager(DesktopSessionManager.getInstance().getToken());

        setupUI();
        setTitle("Create New Template");
        // Closing disposes only this window, leaving the parent templates window open.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setSize(600, 450);
        setLocationRelativeTo(null);
    }

    private void setupUI() {
        JPanel mainPanel = new JPanel(new BorderLayout(10, 10));
        mainPanel.setBorder(new EmptyBorder(20, 20, 20, 20));

        // Title
        JLabel titleLabel = new JLabel("Create New Template");
        titleLabel.setFont(new Font(titleLabel.getFont().getName(), Font.BOLD, 18));
        // Only temporary: adding titleLabel to statusPanel later moves it out of mainPanel, since
        // a component has one parent.
        mainPanel.add(titleLabel, BorderLayout.NORTH);

        // Form panel
        JPanel formPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        // Every cell stretches horizontally; the same constraints object is reused and mutated for
        // each row below.
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(5, 5, 5, 5);

        // Name field
        gbc.gridx = 0;
        gbc.gridy = 0;
        formPanel.add(new JLabel("Template Name:"), gbc);
        gbc.gridx = 1;
        // Column 1 absorbs extra width; weightx must be reset to 0 for each label because the
        // shared constraints keep the last value.
        gbc.weightx = 1.0;
        nameField = new JTextField(20);
        formPanel.add(nameField, gbc);

        // URL field
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.weightx = 0;
        formPanel.add(new JLabel("URL:"), gbc);
        gbc.gridx = 1;
        gbc.weightx = 1.0;
        urlField = new JTextField(20);
        formPanel.add(urlField, gbc);

        // Scan limit field
        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.weightx = 0;
        formPanel.add(new JLabel("Scan Limit:"), gbc);
        gbc.gridx = 1;
        gbc.weightx = 1.0;
        // Starts at 10 so a default limit is present without typing.
        scanLimitField = new JTextField("10", 10);
        formPanel.add(scanLimitField, gbc);
        // Only the scan-limit row uses a third column, holding the Unlimited checkbox beside the
        // field.
        gbc.gridx = 2;
        gbc.weightx = 0;
        unlimitedScanLimitCheckbox = new JCheckBox("Unlimited");
        // Checking Unlimited disables and clears the field; unchecking re-enables it but leaves it
        // empty, so a number must be retyped or validation rejects the form.
        unlimitedScanLimitCheckbox.addActionListener(e -> {
            scanLimitField.setEnabled(!unlimitedScanLimitCheckbox.isSelected());
            if (unlimitedScanLimitCheckbox.isSelected()) {
                scanLimitField.setText("");
            }
        });
        formPanel.add(unlimitedScanLimitCheckbox, gbc);

        // Use Random UID checkbox
        gbc.gridx = 0;
        gbc.gridy = 3;
        gbc.weightx = 0;
        formPanel.add(new JLabel("Use Random UID:"), gbc);
        gbc.gridx = 1;
        gbc.weightx = 1.0;
        useRandomUidCheckbox = new JCheckBox();
        formPanel.add(useRandomUidCheckbox, gbc);

        // Enable Tag Tamper checkbox
        gbc.gridx = 0;
        gbc.gridy = 4;
        gbc.weightx = 0;
        formPanel.add(new JLabel("Enable Tag Tamper:"), gbc);
        gbc.gridx = 1;
        gbc.weightx = 1.0;
        enableTagTamperCheckbox = new JCheckBox();
        // Tamper and LRP options start checked, while the random UID option starts unchecked.
        enableTagTamperCheckbox.setSelected(true);
        formPanel.add(enableTagTamperCheckbox, gbc);

        // Enable LRP Auth checkbox
        gbc.gridx = 0;
        gbc.gridy = 5;
        gbc.weightx = 0;
        formPanel.add(new JLabel("Enable LRP Auth:"), gbc);
        gbc.gridx = 1;
        gbc.weightx = 1.0;
        enableLrpAuthCheckbox = new JCheckBox();
        enableLrpAuthCheckbox.setSelected(true);
        formPanel.add(enableLrpAuthCheckbox, gbc);

        // Info label
        gbc.gridx = 0;
        gbc.gridy = 6;
        // Spans the label and field columns; the larger top inset separates the help text from the
        // inputs.
        gbc.gridwidth = 2;
        gbc.insets = new Insets(15, 5, 5, 5);
        // Wrapping the text in html lets the label break it across lines within the form width.
        JLabel helpLabel = new JLabel("<html><body>Enter template details above. The URL will be used for generating dynamic NFC tag links.</body></html>");
        helpLabel.setForeground(Color.GRAY);
        formPanel.add(helpLabel, gbc);

        mainPanel.add(formPanel, BorderLayout.CENTER);

        // Button panel
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));

        cancelButton = new JButton("Cancel");
        // Closes without sending anything and without refreshing the parent.
        cancelButton.addActionListener(e -> dispose());
        buttonPanel.add(cancelButton);

        createButton = new JButton("Create Template");
        createButton.setBackground(new Color(76, 175, 80));
        createButton.setForeground(Color.WHITE);
        // Opaque with no painted border so the green background is actually drawn behind the white
        // text.
        createButton.setOpaque(true);
        createButton.setBorderPainted(false);
        createButton.setFont(new Font(createButton.getFont().getName(), Font.BOLD, 14));
        createButton.addActionListener(e -> createTemplate());
        buttonPanel.add(createButton);

        mainPanel.add(buttonPanel, BorderLayout.SOUTH);

        // Status panel
        JPanel statusPanel = new JPanel(new BorderLayout(10, 0));
        statusPanel.setBorder(new EmptyBorder(8, 0, 0, 0));

        // Replaced with the error text when creation fails; it is not updated on success because
        // the window is disposed.
        statusLabel = new JLabel("Ready to create template");
        statusPanel.add(statusLabel, BorderLayout.WEST);

        progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);
        progressBar.setVisible(false);
        progressBar.setPreferredSize(new Dimension(150, 20));
        statusPanel.add(progressBar, BorderLayout.EAST);

        // The title shares the top slot with the status line, above it.
        statusPanel.add(titleLabel, BorderLayout.NORTH);
        // BorderLayout keeps one component per region, so this panel takes the NORTH slot, with
        // the title on its own top row.
        mainPanel.add(statusPanel, BorderLayout.NORTH);

        add(mainPanel);
    }

    private void createTemplate() {
        // All form values are read on the event thread before the worker starts.
        String name = nameField.getText().trim();
        String url = urlField.getText().trim();
        String scanLimitText = scanLimitField.getText().trim();
        boolean unlimited = unlimitedScanLimitCheckbox.isSelected();

        // Validate name
        if (name.isEmpty()) {
            JOptionPane.showMessageDialog(this,
                "Please enter a template name",
                "Validation Error",
                JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Validate URL
        if (url.isEmpty()) {
            JOptionPane.showMessageDialog(this,
                "Please enter a URL",
                "Validation Error",
                JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Validate and parse scan limit (0 means unlimited)
        final int scanLimit;
        if (unlimited) {
            // 0 is the value sent for Unlimited.
            scanLimit = 0;
        } else {
            if (scanLimitText.isEmpty()) {
                JOptionPane.showMessageDialog(this,
                    "Please enter a scan limit or select Unlimited",
                    "Validation Error",
                    JOptionPane.ERROR_MESSAGE);
                return;
            }
            try {
                // "abc" or an out-of-range value like "2147483648" throws here; "-5" parses but is
                // rejected below; "0" is accepted and sends the same value as Unlimited.
                scanLimit = Integer.parseInt(scanLimitText);
                if (scanLimit < 0) {
                    // Its message is not shown; the catch below shows one generic message for
                    // every bad number.
                    throw new NumberFormatException("Scan limit must be a positive number");
                }
            } catch (NumberFormatException e) {
                JOptionPane.showMessageDialog(this,
                    "Scan limit must be a valid number",
                    "Validation Error",
                    JOptionPane.ERROR_MESSAGE);
                return;
            }
        }

        // Show progress
        statusLabel.setText("Creating template...");
        progressBar.setVisible(true);
        // Disabled until the request fails, which stops duplicate submissions while one is in
        // flight.
        createButton.setEnabled(false);

        // Create JSON payload
        new Thread(() -> {
            try {
                // With name "Demo", limit 10 and default boxes this yields
                // {"name":"Demo","url":"...","scanLimit":10,"useRandomUid":false,"enableTagTamper":true,"enableLrpAuth":true}.
                JsonObjectBuilder builder = Json.createObjectBuilder()
                    .add("name", name)
                    .add("url", url)
                    .add("scanLimit", scanLimit)
                    .add("useRandomUid", useRandomUidCheckbox.isSelected())
                    .add("enableTagTamper", enableTagTamperCheckbox.isSelected())
                    .add("enableLrpAuth", enableLrpAuthCheckbox.isSelected());

                String jsonBody = builder.build().toString();

                // Use NetworkManager POST method
                String templatesUrl = API_URL + TEMPLATES_ENDPOINT;
                // The response body is not inspected; returning without an exception is treated as
                // success.
                networkManager.post(templatesUrl, jsonBody);

                // Success
                SwingUtilities.invokeLater(() -> {
                    JOptionPane.showMessageDialog(this,
                        "Template created successfully!",
                        "Success",
                        JOptionPane.INFORMATION_MESSAGE);
                    // The window is disposed before the parent's refreshTemplates is called, all
                    // within the same event-thread task.
                    dispose();

                    // Refresh parent window
                    if (parentWindow != null) {
                        parentWindow.refreshTemplates();
                    }
                });

            } catch (Exception e) {
                // Failure restores the form: status shows the exception message, the progress bar
                // hides and the button is enabled again.
                SwingUtilities.invokeLater(() -> {
                    statusLabel.setText("Error: " + e.getMessage());
                    progressBar.setVisible(false);
                    createButton.setEnabled(true);

                    JOptionPane.showMessageDialog(this,
                        "Failed to create template: " + e.getMessage(),
                        "Error",
                        JOptionPane.ERROR_MESSAGE);
                });
                // Also prints the full stack trace to standard error in addition to the dialog.
                e.printStackTrace();
            }
        }).start();
    }
}
