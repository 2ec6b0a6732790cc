/*
 * Shows one template fetched by id, either as a read-only view or as an edit form, with the mode
 * fixed by editMode at construction. The constructor builds the Swing form, then
 * loadTemplateDetails fetches the template JSON on a worker thread, stores its values in fields
 * and hands the results to the event thread through invokeLater to fill the controls. In edit
 * mode, saveTemplate checks the input and sends a PUT from another worker thread, sending only the
 * name once tags are attached. In view mode, statistic labels are found again by grid position
 * after loading, and a button added after loading opens TagsWindow with the stored settings and
 * keys.
 */
package com.pelranix.ui;

import com.pelranix.network.NetworkManager;
import com.pelranix.session.DesktopSessionManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.StringReader;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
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

public class TemplateDetailWindow extends JFrame {
    /**
     * Base address shared by the GET, the PUT and the validation URL built for view mode.
     */
    private static final String API_URL = "https://www.nfcverify.example/api";
    private static final String TEMPLATES_ENDPOINT = "/templates";
    /**
     * Appended to the templates path for both fetching and saving, so both calls address the same
     * record.
     */
    private final int templateId;
    /**
     * Fixed for the window's life; setupUI reads it to decide which rows and buttons exist, so the
     * layout never switches modes later.
     */
    private final boolean editMode;
    private final NetworkManager networkManager;
    private final String apiKey;
    private JPanel mainPanel;
    private JTextField nameField;
    private JTextField urlField;
    private JTextField scanLimitField;
    private JCheckBox useRandomUidCheckbox;
    private JCheckBox enableTagTamperCheckbox;
    private JCheckBox enableLrpAuthCheckbox;
    private JButton saveButton;
    private JButton cancelButton;
    private JProgressBar progressBar;
    private JLabel statusLabel;
    private JCheckBox unlimitedScanLimitCheckbox;
    private JLabel tagsEditHintLabel;
    private JLabel validationUrlLabel;
    private JButton copyValidationUrlButton;
    /**
     * uuid through created are set by loadTemplateDetails on the worker thread and read afterwards
     * inside its invokeLater callback and by saveTemplate.
     */
    private String uuid;
    private int tagCount;
    private int validationCount;
    private String created;
    /**
     * These hold the values as loaded from the server, not the edited field contents, and are
     * forwarded unchanged to TagsWindow.
     */
    private String url;
    private boolean useRandomUid;
    private boolean enableTagTamper;
    private boolean enableLrpAuth;
    private int scanLimit;
    /**
     * Each key defaults to an empty string when absent from the JSON; the keys are only passed on
     * to TagsWindow.
     */
    private String key1, key2, key3, key4, key5, masterKey, systemAppKey;

    public TemplateDetailWindow(int templateId, boolean editMode, String apiKey) {
        this.templateId = templateId;
        this.editMode = editMode;
        this.apiKey = apiKey;
        // The session token is read once here, when the window is built.
        this.networkManager = new NetworkManager(DesktopSessionManager.getInstance().getToken());
        // setupUI has to run before loadTemplateDetails, because the loader writes to statusLabel
        // and progressBar at once and its callback touches every control.
        setupUI();
        setTitle(editMode ? "Edit Template" : "Template Details");
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setSize(600, 500);
        setLocationRelativeTo(null);
        // Loading starts last, so the constructor returns while the form still shows empty fields
        // and "Loading..." placeholders.
        loadTemplateDetails();
    }

    private void setupUI() {
        mainPanel = new JPanel(new BorderLayout(10, 10));
        mainPanel.setBorder(new EmptyBorder(20, 20, 20, 20));

        JPanel formPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        // One constraints object is reused for every cell; each cell resets gridx, gridy and
        // weightx, and any setting not reset carries over from the previous cell.
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(5, 5, 5, 5);

        // Template Name
        gbc.gridx = 0;
        gbc.gridy = 0;
        formPanel.add(new JLabel("Template Name:"), gbc);

        gbc.gridx = 1;
        // weightx of 1 on the value column gives it all spare width; each label cell sets it back
        // to 0.
        gbc.weightx = 1;
        nameField = new JTextField(20);
        // In edit mode this editable state is provisional: after loading, the fields may be locked
        // again if tags are attached.
        nameField.setEditable(editMode);
        formPanel.add(nameField, gbc);

        // URL
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.weightx = 0;
        formPanel.add(new JLabel("URL:"), gbc);

        gbc.gridx = 1;
        gbc.weightx = 1;
        urlField = new JTextField(20);
        urlField.setEditable(editMode);
        formPanel.add(urlField, gbc);

        // Scan Limit
        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.weightx = 0;
        formPanel.add(new JLabel("Scan Limit:"), gbc);

        gbc.gridx = 1;
        gbc.weightx = 1;
        scanLimitField = new JTextField(10);
        scanLimitField.setEditable(editMode);
        formPanel.add(scanLimitField, gbc);

        // Unlimited Scan Limit Checkbox
        gbc.gridx = 2;
        gbc.weightx = 0;
        unlimitedScanLimitCheckbox = new JCheckBox("Unlimited");
        unlimitedScanLimitCheckbox.setEnabled(editMode);
        // Ticking disables and clears the field; unticking only re-enables it, leaving it empty,
        // so saving then asks for a number until one is typed.
        unlimitedScanLimitCheckbox.addActionListener(e -> {
            scanLimitField.setEnabled(!unlimitedScanLimitCheckbox.isSelected());
            if (unlimitedScanLimitCheckbox.isSelected()) {
                scanLimitField.setText("");
            }
        });
        formPanel.add(unlimitedScanLimitCheckbox, gbc);

        // Use Random UID
        gbc.gridx = 0;
        gbc.gridy = 3;
        gbc.weightx = 0;
        formPanel.add(new JLabel("Use Random UID:"), gbc);

        gbc.gridx = 1;
        gbc.weightx = 1;
        useRandomUidCheckbox = new JCheckBox();
        useRandomUidCheckbox.setEnabled(editMode);
        formPanel.add(useRandomUidCheckbox, gbc);

        // Enable Tag Tamper
        gbc.gridx = 0;
        gbc.gridy = 4;
        gbc.weightx = 0;
        formPanel.add(new JLabel("Enable Tag Tamper:"), gbc);

        gbc.gridx = 1;
        gbc.weightx = 1;
        enableTagTamperCheckbox = new JCheckBox();
        enableTagTamperCheckbox.setEnabled(editMode);
        formPanel.add(enableTagTamperCheckbox, gbc);

        // Enable LRP Auth
        gbc.gridx = 0;
        gbc.gridy = 5;
        gbc.weightx = 0;
        formPanel.add(new JLabel("Enable LRP Auth:"), gbc);

        gbc.gridx = 1;
        gbc.weightx = 1;
        enableLrpAuthCheckbox = new JCheckBox();
        enableLrpAuthCheckbox.setEnabled(editMode);
        formPanel.add(enableLrpAuthCheckbox, gbc);

        // Rows 6 to 9 exist only in view mode; their value labels are local variables, so the
        // loader finds them again by these row and column numbers, and moving a row here means
        // changing the lookup there too.
        if (!editMode) {
            // Tag Count
            gbc.gridx = 0;
            gbc.gridy = 6;
            gbc.weightx = 0;
            formPanel.add(new JLabel("Assigned Tags:"), gbc);

            gbc.gridx = 1;
            gbc.weightx = 1;
            JLabel assignedTagsLabel = new JLabel("Loading...");
            formPanel.add(assignedTagsLabel, gbc);

            // Total Scans
            gbc.gridx = 0;
            gbc.gridy = 7;
            gbc.weightx = 0;
            formPanel.add(new JLabel("Total Scans:"), gbc);

            gbc.gridx = 1;
            gbc.weightx = 1;
            JLabel totalScansLabel = new JLabel("Loading...");
            formPanel.add(totalScansLabel, gbc);

            // Validation URL
            gbc.gridx = 0;
            gbc.gridy = 8;
            gbc.weightx = 0;
            formPanel.add(new JLabel("Validation URL:"), gbc);

            gbc.gridx = 1;
            gbc.weightx = 1;
            validationUrlLabel = new JLabel("Loading...");
            validationUrlLabel.setForeground(new Color(33, 150, 243));
            formPanel.add(validationUrlLabel, gbc);

            gbc.gridx = 2;
            gbc.weightx = 0;
            copyValidationUrlButton = new JButton("Copy");
            copyValidationUrlButton.setEnabled(false);
            // Copies whatever text the label shows; the button stays disabled until the loader has
            // put the real URL in place of "Loading...".
            copyValidationUrlButton.addActionListener(e -> {
                String url = validationUrlLabel.getText();
                StringSelection selection = new StringSelection(url);
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
                JOptionPane.showMessageDialog(this, "Validation URL copied to clipboard!");
            });
            formPanel.add(copyValidationUrlButton, gbc);

            // Created Date
            gbc.gridx = 0;
            gbc.gridy = 9;
            gbc.weightx = 0;
            formPanel.add(new JLabel("Created:"), gbc);

            gbc.gridx = 1;
            gbc.weightx = 1;
            JLabel createdLabel = new JLabel("Loading...");
            formPanel.add(createdLabel, gbc);
        }

        // Hint label for tag edit restriction
        gbc.gridx = 0;
        // The hint goes in the first free row: 9 in edit mode, where rows 6 to 9 are absent, and
        // 10 in view mode.
        gbc.gridy = editMode ? 9 : 10;
        // gridwidth is set only here, after every other form cell, so no other cell inherits the
        // three-column span.
        gbc.gridwidth = 3;
        tagsEditHintLabel = new JLabel();
        tagsEditHintLabel.setForeground(Color.RED);
        tagsEditHintLabel.setVisible(false);
        formPanel.add(tagsEditHintLabel, gbc);

        // Add order fixes the child indexes of mainPanel: formPanel is 0, buttonPanel 1 and
        // statusPanel 2; findComponentByPosition and the loader's getComponent(1) rely on them.
        mainPanel.add(formPanel, BorderLayout.CENTER);

        // Buttons
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        // saveButton exists only in edit mode and stays null otherwise; saveTemplate is reachable
        // only through this button.
        if (editMode) {
            saveButton = new JButton("Save");
            saveButton.addActionListener(e -> saveTemplate());
            buttonPanel.add(saveButton);
        }

        // The same button cancels or closes, and disposing matches the window's DISPOSE_ON_CLOSE
        // setting.
        cancelButton = new JButton(editMode ? "Cancel" : "Close");
        cancelButton.addActionListener(e -> dispose());
        buttonPanel.add(cancelButton);

        mainPanel.add(buttonPanel, BorderLayout.SOUTH);

        // Status Panel
        JPanel statusPanel = new JPanel(new BorderLayout(10, 0));
        statusPanel.setBorder(new EmptyBorder(8, 0, 0, 0));

        statusLabel = new JLabel("Loading...");
        statusPanel.add(statusLabel, BorderLayout.WEST);

        progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);
        progressBar.setPreferredSize(new Dimension(150, 20));
        statusPanel.add(progressBar, BorderLayout.EAST);

        mainPanel.add(statusPanel, BorderLayout.NORTH);

        add(mainPanel);
    }

    private void loadTemplateDetails() {
        statusLabel.setText("Loading template details...");
        progressBar.setVisible(true);

        // The request runs off the event thread so the window stays responsive, and every Swing
        // call is deferred through invokeLater.
        new Thread(() -> {
            try {
                String response = networkManager.get(API_URL + TEMPLATES_ENDPOINT + "/" + templateId);
                JsonReader reader = Json.createReader(new StringReader(response));
                JsonObject templateObj = reader.readObject();
                // name stays local and is captured by the callback; the other values go into
                // fields for later use by saveTemplate and openTagsWindow.
                String name = templateObj.getString("name", "");
                url = templateObj.getString("url", "");
                // getInt returns the default 0 when the key is missing, and 0 is treated as
                // unlimited below.
                scanLimit = templateObj.getInt("scanLimit", 0);
                // The flags arrive as integers and only 1 counts as true; 0, 2 or a missing key
                // all give false.
                useRandomUid = templateObj.getInt("useRandomUid", 0) == 1;
                enableTagTamper = templateObj.getInt("enableTagTamper", 0) == 1;
                enableLrpAuth = templateObj.getInt("enableLrpAuth", 0) == 1;
                key1 = templateObj.getString("key1", "");
                key2 = templateObj.getString("key2", "");
                key3 = templateObj.getString("key3", "");
                key4 = templateObj.getString("key4", "");
                key5 = templateObj.getString("key5", "");
                masterKey = templateObj.getString("masterKey", "");
                systemAppKey = templateObj.getString("systemAppKey", "");
                uuid = templateObj.getString("uuid", "");
                tagCount = templateObj.getInt("tagCount", 0);
                validationCount = templateObj.getInt("validationCount", 0);
                created = templateObj.getString("created", "");

                SwingUtilities.invokeLater(() -> {
                    nameField.setText(name);
                    urlField.setText(url);
                    // For scanLimit 0 the field is empty, Unlimited is ticked and the field
                    // disabled; for 25 the field shows "25", Unlimited is unticked and the field
                    // enabled.
                    scanLimitField.setText(scanLimit > 0 ? String.valueOf(scanLimit) : "");
                    unlimitedScanLimitCheckbox.setSelected(scanLimit == 0);
                    scanLimitField.setEnabled(scanLimit != 0);
                    useRandomUidCheckbox.setSelected(useRandomUid);
                    enableTagTamperCheckbox.setSelected(enableTagTamper);
                    enableLrpAuthCheckbox.setSelected(enableLrpAuth);

                    // Once any tag is attached, every control but the name is locked and the hint
                    // explains why, matching saveTemplate, which then sends only the name;
                    // otherwise the controls are re-enabled and the field's enabled state follows
                    // the Unlimited box.
                    if (editMode && tagCount > 0) {
                        urlField.setEditable(false);
                        scanLimitField.setEditable(false);
                        scanLimitField.setEnabled(false);
                        unlimitedScanLimitCheckbox.setEnabled(false);
                        useRandomUidCheckbox.setEnabled(false);
                        enableTagTamperCheckbox.setEnabled(false);
                        enableLrpAuthCheckbox.setEnabled(false);
                        tagsEditHintLabel.setText("Only the template name can be edited because tags are already associated.");
                        tagsEditHintLabel.setVisible(true);
                    } else if (editMode) {
                        urlField.setEditable(true);
                        scanLimitField.setEditable(true);
                        scanLimitField.setEnabled(!unlimitedScanLimitCheckbox.isSelected());
                        unlimitedScanLimitCheckbox.setEnabled(true);
                        useRandomUidCheckbox.setEnabled(true);
                        enableTagTamperCheckbox.setEnabled(true);
                        enableLrpAuthCheckbox.setEnabled(true);
                        tagsEditHintLabel.setVisible(false);
                    }

                    if (!editMode) {
                        // Update labels
                        Component assignedTagsComp = findComponentByPosition(6, 1);
                        if (assignedTagsComp instanceof JLabel) {
                            ((JLabel) assignedTagsComp).setText(String.valueOf(tagCount));
                        }
                        Component totalScansComp = findComponentByPosition(7, 1);
                        if (totalScansComp instanceof JLabel) {
                            ((JLabel) totalScansComp).setText(String.valueOf(validationCount));
                        }
                        // With apiKey "k" and uuid "u" this yields the base address followed by
                        // "/validate/k/u".
                        String validationUrl = API_URL + "/validate/" + apiKey + "/" + uuid;
                        validationUrlLabel.setText(validationUrl);
                        copyValidationUrlButton.setEnabled(true);
                        Component createdComp = findComponentByPosition(9, 1);
                        if (createdComp instanceof JLabel) {
                            ((JLabel) createdComp).setText(created);
                        }
                    }

                    // Add "View/Edit Tags" button in view mode
                    if (!editMode) {
                        // Created here rather than in setupUI, so it appears only after a
                        // successful load; inserting at index 0 places it left of Close.
                        JButton tagsButton = new JButton("View/Edit Tags");
                        tagsButton.addActionListener(e -> openTagsWindow());
                        // Index 1 is buttonPanel because of the order in which setupUI added the
                        // panels.
                        JPanel buttonPanel = (JPanel) mainPanel.getComponent(1);
                        buttonPanel.add(tagsButton, 0);
                    }

                    statusLabel.setText("Template details loaded");
                    progressBar.setVisible(false);
                });
            } catch (Exception e) {
                SwingUtilities.invokeLater(() -> {
                    statusLabel.setText("Error: " + e.getMessage());
                    progressBar.setVisible(false);
                    JOptionPane.showMessageDialog(this, "Failed to load template details: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                });
                e.printStackTrace();
            }
        }).start();
    }

    private Component findComponentByPosition(int row, int col) {
        // The content pane's first child is mainPanel, added by setupUI, and its first child is
        // formPanel; the first cell found at the position is returned, or null if none matches.
        JPanel formPanel = (JPanel) ((JPanel) getContentPane().getComponent(0)).getComponent(0);
        for (Component c : formPanel.getComponents()) {
            // Only gridx and gridy are compared, so the hint label, which starts at column 0,
            // never matches a column-1 lookup even though it spans three columns.
            GridBagConstraints gbc = ((GridBagLayout) formPanel.getLayout()).getConstraints(c);
            if (gbc.gridx == col && gbc.gridy == row) {
                return c;
            }
        }
        return null;
    }

    /**
     * All checks run on the event thread before any network call; each failing check shows a
     * dialog and returns without changing anything.
     */
    private void saveTemplate() {
        String name = nameField.getText().trim();
        String url = urlField.getText().trim();
        String scanLimitText = scanLimitField.getText().trim();
        boolean unlimited = unlimitedScanLimitCheckbox.isSelected();

        if (name.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Please enter a template name", "Validation Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        int scanLimit;
        if (unlimited) {
            // 0 stands for unlimited, the same convention the loader uses when ticking the
            // checkbox.
            scanLimit = 0;
        } else if (scanLimitText.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Please enter a scan limit or select Unlimited", "Validation Error", JOptionPane.ERROR_MESSAGE);
            return;
        } else {
            try {
                // "25" gives 25; "abc" fails to parse and "-5" is rejected by the check below, and
                // both reach the same error dialog.
                scanLimit = Integer.parseInt(scanLimitText);
                if (scanLimit < 0) {
                    throw new NumberFormatException("Scan limit must be a positive number");
                }
            } catch (NumberFormatException e) {
                JOptionPane.showMessageDialog(this, "Scan limit must be a valid number", "Validation Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
        }

        statusLabel.setText("Saving template...");
        progressBar.setVisible(true);
        // Save stays disabled while the request runs; it is re-enabled only on failure, since a
        // success closes the window.
        saveButton.setEnabled(false);

        new Thread(() -> {
            try {
                JsonObjectBuilder builder = Json.createObjectBuilder()
                        .add("name", name);
                // With no tags the body carries every setting; with tags it holds only the name,
                // for example {"name":"Demo"}.
                if (tagCount == 0) {
                    builder.add("url", url)
                            .add("scanLimit", scanLimit)
                            .add("useRandomUid", useRandomUidCheckbox.isSelected())
                            .add("enableTagTamper", enableTagTamperCheckbox.isSelected())
                            .add("enableLrpAuth", enableLrpAuthCheckbox.isSelected());
                }
                String jsonBody = builder.build().toString();

                // The response body is ignored: success means put returned without throwing.
                networkManager.put(API_URL + TEMPLATES_ENDPOINT + "/" + templateId, jsonBody);

                SwingUtilities.invokeLater(() -> {
                    JOptionPane.showMessageDialog(this, "Template updated successfully", "Success", JOptionPane.INFORMATION_MESSAGE);
                    setVisible(false);
                    // The window is disposed after the user dismisses the success dialog.
                    dispose();
                });
            } catch (Exception e) {
                SwingUtilities.invokeLater(() -> {
                    statusLabel.setText("Error: " + e.getMessage());
                    progressBar.setVisible(false);
                    saveButton.setEnabled(true);
                    JOptionPane.showMessageDialog(this, "Failed to save template: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                });
                e.printStackTrace();
            }
        }).start();
    }

    private void openTagsWindow() {
        // The name comes from the text field as currently shown, while the other settings and keys
        // are the values stored at load time.
        TagsWindow tagsWindow = new TagsWindow(
                templateId,
                nameField.getText(),
                url,
                useRandomUid,
                enableTagTamper,
                enableLrpAuth,
                scanLimit,
                key1, key2, key3, key4, key5,
                masterKey, systemAppKey // Extracted from template JSON
        );
        tagsWindow.setVisible(true);
    }
}
