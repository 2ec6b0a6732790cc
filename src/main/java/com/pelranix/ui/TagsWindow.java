/*
 * Provides a Swing window that lists the tags registered under one template on an HTTP backend and
 * drives a PC/SC card reader to add, find, re-message, factory-reset and delete those tags. Server
 * calls run on short-lived threads through NetworkManager and report back on the event thread;
 * successful changes end in loadTags, which refills tableModel and loadedTags in the same order,
 * so a table row index is also an index into loadedTags. Card work happens in modal dialogs whose
 * worker thread waits for a card, opens a DnaCommunicator session, authenticates with key 0 and
 * then runs the unset, prepare and write sequences, each of which expects that session to be open
 * already. The tag settings and keys passed to the constructor decide how tags are written and
 * which keys are used to reach them later.
 */
package com.pelranix.ui;

import com.pelranix.Constants;
import com.pelranix.Utils;
import com.pelranix.network.NetworkManager;
import com.pelranix.session.DesktopSessionManager;

import eu.taamini.ntag424.DnaCommunicator;
import eu.taamini.ntag424.card.KeyInfo;
import eu.taamini.ntag424.command.ChangeFileSettings;
import eu.taamini.ntag424.command.ChangeKey;
import eu.taamini.ntag424.command.FileSettings;
import eu.taamini.ntag424.command.GetCardUid;
import eu.taamini.ntag424.command.GetFileSettings;
import eu.taamini.ntag424.command.GetTTStatus;
import eu.taamini.ntag424.command.SetPICCConfiguration;
import eu.taamini.ntag424.command.SetTTCapability;
import eu.taamini.ntag424.command.WriteData;
import eu.taamini.ntag424.constants.Ntag424;
import eu.taamini.ntag424.encryptionmode.AESEncryptionMode;
import eu.taamini.ntag424.encryptionmode.LRPEncryptionMode;
import eu.taamini.ntag424.exception.ProtocolException;
import eu.taamini.ntag424.sdm.NdefTemplateMaster;
import eu.taamini.ntag424.sdm.SDMSettings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/**
 * Window for managing tags for a specific template.
 * Allows viewing, adding, editing, and deleting tags.
 */
public class TagsWindow extends JFrame {
    /**
     * Base of every server call: paths are built by appending TEMPLATES_ENDPOINT, the template id
     * and TAGS_ENDPOINT, giving .../templates/{id}/tags for listing, adding and deleting all, with
     * "/{tagId}" appended for single-tag update and delete.
     */
    private final static String API_URL = "https://www.nfc-backend.example/api";
    private final static String TEMPLATES_ENDPOINT = "/templates";
    private final static String TAGS_ENDPOINT = "/tags";

    // --- Core Fields ---
    private final int templateId;
    private final String templateName;

    // --- Tag settings ---
    private final String url;
    /**
     * When true, the add, find and unset flows ignore the UID the reader reports and instead
     * authenticate with key 0 and read the UID through GetCardUid; the prepare step also turns
     * this option on for the tag through SetPICCConfiguration.
     */
    private final boolean useRandomUid;
    /**
     * When true, prepare enables the tag tamper capability and each write appends a "#1" or "#0"
     * suffix taken from the tamper status to the stored message.
     */
    private final boolean enableTagTamper;
    /**
     * Selects LRP or AES EV2 for every authentication in this window, is passed to
     * NdefTemplateMaster.usesLRP, and moves the file data offset in performTagWriting by another
     * 16 bytes.
     */
    private final boolean enableLrpAuth;
    /**
     * Only a positive value turns on the read counter limit in performTagWriting; zero or a
     * negative value leaves the tag without a limit.
     */
    private final int scanLimit;

    // --- Custom Keys for Communication (key numbers 0 to 4) ---
    private final String key1;
    /**
     * key1 to key5 are hex strings that getKeyByNumber parses on each use for key numbers 0 to 4.
     * Slot 4 is never written from key5 by the prepare step, which stores a per-UID diversified
     * key there instead.
     */
    private final String key2;
    private final String key3;
    private final String key4;
    private final String key5;

    // --- Keys for PICC Diversification ---
    private final String masterKey;
    /**
     * Hex string read by getDiversifiedKey: its first three bytes become the application id and
     * the next three the system identifier; with fewer than six bytes the factory key is used in
     * place of a diversified key.
     */
    private final String systemAppKey;

    /**
     * Built once with the session token that exists when the window opens, and shared by all
     * server calls of this window.
     */
    private final NetworkManager networkManager;

    private JTable tagsTable;
    private DefaultTableModel tableModel;
    private JButton refreshButton;
    private JButton addTagButton;
    private JButton findTagButton;
    private JButton unsetTagButton;
    private JButton deleteTagButton;
    private JButton deleteAllTagsButton;
    private JButton editMessageButton;
    private JProgressBar progressBar;
    private JLabel statusLabel;

    /**
     * Written by the reader-initialisation thread and read by the event thread and the scan
     * workers; null means no reader, which keeps the tag buttons disabled and makes each scan flow
     * fail at once.
     */
    private CardTerminal terminal;
    /**
     * Replaced as a whole on the event thread by loadTags; its order matches the table rows, which
     * is what lets the edit and delete handlers index it with the selected row.
     */
    private List<Tag> loadedTags = new ArrayList<>();

    /**
     * Simple inner class to hold tag data.
     * Fields match the JSON response keys for easy mapping.
     */
    private static class Tag {
        /**
         * The id is the server key used in the update and delete URLs; of the remaining fields
         * only uid, scanCount, message, firstSeen and lastScanned are shown in the table.
         */
        public int id;
        public int templateId;
        public String uuid;
        public String uid;
        public int scanCount;
        public String lastScanDate;
        public String message;
        public String firstSeen;
        public String lastScanned;

        public Tag(int id, int templateId, String uuid, String uid, int scanCount,
                   String lastScanDate, String message, String firstSeen, String lastScanned) {
            this.id = id;
            this.templateId = templateId;
            this.uuid = uuid;
            this.uid = uid;
            this.scanCount = scanCount;
            this.lastScanDate = lastScanDate;
            this.message = message;
            this.firstSeen = firstSeen;
            this.lastScanned = lastScanned;
        }
    }

    /**
     * Creates a new TagsWindow.
     *
     * @param templateId The ID of the template to manage tags for
     * @param templateName The name of the template (for display)
     * @param url The base URL written to the tag
     * @param useRandomUid UID mode setting
     * @param enableTagTamper TT enabled setting
     * @param enableLrpAuth LRP enabled setting
     * @param scanLimit Scan limit setting
     * @param key1 Custom key 0
     * @param key2 Custom key 1
     * @param key3 Custom key 2
     * @param key4 Custom key 3
     * @param key5 Custom key 4
     * @param masterKey Master key for PICC diversification
     * @param systemAppKey App ID & system identifier for PICC diversification
     */
    public TagsWindow(int templateId, String templateName, String url,
                      boolean useRandomUid, boolean enableTagTamper, boolean enableLrpAuth, int scanLimit,
                      String key1, String key2, String key3, String key4, String key5,
                      String masterKey, String systemAppKey) {

        // --- Store Core Fields ---
        this.templateId = templateId;
        this.templateName = templateName;

        // --- Store tag settings ---
        this.url = url;
        this.useRandomUid = useRandomUid;
        this.enableTagTamper = enableTagTamper;
        this.enableLrpAuth = enableLrpAuth;
        this.scanLimit = scanLimit;

        // --- Store Custom Keys ---
        this.key1 = key1;
        this.key2 = key2;
        this.key3 = key3;
        this.key4 = key4;
        this.key5 = key5;

        // --- Store PICC Keys ---
        this.masterKey = masterKey;
        this.systemAppKey = systemAppKey;

        // --- Initialize Network Manager for API calls ---
        this.networkManager = new NetworkManager(DesktopSessionManager.getInstance().getToken());

        // Must run before initializeReader and loadTags, because both immediately touch
        // statusLabel, progressBar and the buttons that are created here.
        setupUI();
        // Returns at once; the reader lookup runs on its own thread and enables the tag buttons
        // only when it finds a terminal.
        initializeReader();

        setTitle("Tags - " + templateName);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setSize(900, 600);
        setLocationRelativeTo(null);

        // Runs alongside the reader lookup; when it finishes, its call to
        // setTagButtonsEnabled(true) has no effect until the reader thread has set terminal.
        loadTags();
    }

    /**
     * Sets up the user interface components and layout.
     */
    private void setupUI() {
        setLayout(new BorderLayout());

        // Main content panel
        JPanel contentPanel = new JPanel(new BorderLayout(10, 10));
        contentPanel.setBorder(new EmptyBorder(16, 16, 16, 16));

        // Header panel with template name
        JPanel headerPanel = new JPanel(new BorderLayout(10, 10));

        JLabel titleLabel = new JLabel("Tags for Template: " + templateName);
        titleLabel.setFont(new Font(titleLabel.getFont().getName(), Font.BOLD, 18));
        headerPanel.add(titleLabel, BorderLayout.WEST);

        contentPanel.add(headerPanel, BorderLayout.NORTH);

        // Tags table
        createTagsTable();
        JScrollPane scrollPane = new JScrollPane(tagsTable);
        contentPanel.add(scrollPane, BorderLayout.CENTER);

        // Buttons panel
        JPanel buttonPanel = createButtonPanel();
        contentPanel.add(buttonPanel, BorderLayout.SOUTH);

        add(contentPanel, BorderLayout.CENTER);

        // Status panel
        JPanel statusPanel = createStatusPanel();
        // The status panel is added to the frame rather than to contentPanel, so it spans the full
        // width at the bottom, outside the 16-pixel border.
        add(statusPanel, BorderLayout.SOUTH);
    }

    /**
     * Performs LRP/EV2 authentication with 3 retries and 150ms delay.
     *
     * @param dnaC DnaCommunicator instance
     * @param keyNumber Key number to authenticate with
     * @param isLrp Whether to use LRP (true) or AES (false)
     * @param useCustomKeys Whether to use custom keys (true) or factory key (false)
     * @param statusLabel Label to update with status messages
     * @param actionDescription Description of the operation (e.g., "Adding Tag...")
     * @return true if authentication successful, false otherwise
     */
    private boolean authenticateWithRetry(DnaCommunicator dnaC, int keyNumber, boolean isLrp,
                                          boolean useCustomKeys, JLabel statusLabel, String actionDescription) {
        // Gives at most three attempts: a false result from the library or any exception counts as
        // one failed attempt, and a 150 ms pause precedes attempts 2 and 3 while the tag stays on
        // the reader.
        final int MAX_RETRIES = 3;
        final int DELAY_MS = 150;

        // LOOP = 3 attempts
        for (int attempt = 1; attempt <= MAX_RETRIES; attempt++) {
            try {
                // Sleep only if it's not the first attempt
                if (attempt > 1) {
                    // Update the UI label so the user knows it's retrying
                    final int finalAttempt = attempt;
                    // finalAttempt minus one gives "Retry 1/2" on attempt 2 and "Retry 2/2" on
                    // attempt 3; the copy into a final local is needed because the lambda cannot
                    // capture the loop variable.
                    SwingUtilities.invokeLater(() ->
                            statusLabel.setText("<html>" + actionDescription + "<br>Retry " + (finalAttempt - 1) + "/2... Keep tag on reader!</html>")
                    );

                    // An interrupt during this sleep raises InterruptedException, which the catch
                    // below handles like any other failed attempt, so the loop goes on.
                    Thread.sleep(DELAY_MS);
                }

                // Attempt Authentication
                byte[] key = getKeyByNumber(keyNumber, useCustomKeys);
                if (key == null) {
                    System.err.println("Error: Invalid key for key number " + keyNumber);
                    return false; // Configuration error, no point in retrying
                }

                boolean success;
                if (isLrp) {
                    success = LRPEncryptionMode.authenticateLRP(dnaC, keyNumber, key);
                } else {
                    success = AESEncryptionMode.authenticateEV2(dnaC, keyNumber, key);
                }

                if (success) {
                    return true; // Auth passed, exit method
                } else {
                    System.err.println("Authentication failed on attempt " + attempt);
                }

            } catch (Exception e) {
                System.err.println("Authentication exception on attempt " + attempt + ": " + e.getMessage());
            }

            // If execution reaches here, the current attempt failed.
            // The loop will continue to the next iteration (attempt + 1).
        }

        // If loop finishes (3 failed attempts), fail.
        SwingUtilities.invokeLater(() ->
                statusLabel.setText("<html><font color='red'>Authentication failed</font><br>after " + MAX_RETRIES + " attempts. Try again.</html>")
        );

        return false; // All 3 attempts failed
    }

    /**
     * Initializes the card reader terminal.
     */
    private void initializeReader() {
        // Runs on the calling thread before the worker starts, so the tag buttons are off while
        // the lookup is in progress.
        statusLabel.setText("Initializing reader...");
        setTagButtonsEnabled(false);

        // Reader lookup can block on the PC/SC service, so it runs off the event thread and posts
        // its results back with invokeLater.
        new Thread(() -> {
            try {
                String os = System.getProperty("os.name").toLowerCase();
                // The library path must be set before the first TerminalFactory.getDefault call so
                // the PC/SC provider picks it up when it loads.
                if (os.contains("win")) {
                    System.setProperty("sun.security.smartcardio.library", "C:\\Windows\\System32\\winscard.dll");
                }

                TerminalFactory factory = TerminalFactory.getDefault();
                List<CardTerminal> terminals = factory.terminals().list();

                // An empty list only shows a message; terminal stays null, so the tag buttons
                // remain disabled while Refresh keeps working.
                if (terminals.isEmpty()) {
                    SwingUtilities.invokeLater(() -> {
                        statusLabel.setText("No card reader found!");
                        JOptionPane.showMessageDialog(
                                this,
                                "No card reader found. Please connect the card reader to be able to do tags operations.",
                                "No card reader found!",
                                JOptionPane.INFORMATION_MESSAGE
                        );
                    });
                    return;
                }

                // Only the first terminal is used; with several readers attached, the others are
                // never read.
                terminal = terminals.getFirst();
                SwingUtilities.invokeLater(() -> {
                    statusLabel.setText("Reader ready: " + terminal.getName());
                    // This enable takes effect because terminal has just been set; the guard in
                    // setTagButtonsEnabled would ignore it otherwise.
                    setTagButtonsEnabled(true);
                });

            } catch (Exception e) {
                // Any exception from the lookup ends here; terminal stays null, so the tag
                // operations stay disabled for the life of the window.
                SwingUtilities.invokeLater(() -> {
                    statusLabel.setText("Reader initialization failed!");
                    JOptionPane.showMessageDialog(
                            this,
                            "Failed to initialize card reader. Please connect the card reader to be able to do tags operations.",
                            "Reader initialization failed!",
                            JOptionPane.INFORMATION_MESSAGE
                    );
                });
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Creates the tags table.
     */
    private void createTagsTable() {
        // Column 0 must stay the UID, because handleFindTag compares scanned UIDs against
        // tableModel column 0.
        String[] columns = {"UID", "Scan Count", "Message", "First Seen", "Last Scanned"};
        // Every cell is read-only; data changes only through loadTags refilling the model.
        tableModel = new DefaultTableModel(columns, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };

        tagsTable = new JTable(tableModel);
        // Single selection makes getSelectedRow name exactly one tag for the edit and delete
        // handlers.
        tagsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tagsTable.setRowHeight(40);
        tagsTable.getTableHeader().setReorderingAllowed(false);
        tagsTable.getTableHeader().setFont(new Font(tagsTable.getFont().getName(), Font.BOLD, 14));
        tagsTable.setFont(new Font(tagsTable.getFont().getName(), Font.PLAIN, 14));

        // Set column widths
        int[] columnWidths = {200, 100, 200, 150, 150};
        // The widths array must have no more entries than the five columns, or getColumn throws
        // for the extra index.
        for (int i = 0; i < columnWidths.length; i++) {
            tagsTable.getColumnModel().getColumn(i).setPreferredWidth(columnWidths[i]);
        }

        // Alternate row colors
        tagsTable.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value,
                                                           boolean isSelected, boolean hasFocus, int row, int column) {
                Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                // One renderer serves every cell, so the background is set for each unselected
                // cell: row 0 white, row 1 light grey, row 2 white, and so on; selected cells keep
                // the selection colour set by the superclass.
                if (!isSelected) {
                    c.setBackground(row % 2 == 0 ? Color.WHITE : new Color(245, 245, 245));
                }
                return c;
            }
        });
    }

    /**
     * Creates the buttons panel.
     */
    private JPanel createButtonPanel() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        panel.setBorder(new EmptyBorder(16, 0, 0, 0));

        // Refresh is created like the others but is left out of setTagButtonsEnabled, so server
        // reloads work even without a reader.
        refreshButton = createButton("Refresh", Font.PLAIN, e -> loadTags());
        findTagButton = createButton("Find Tag", Font.PLAIN, e -> handleFindTag());
        addTagButton = createButton("Add Tag", Font.BOLD, e -> showAddTagDialog());
        unsetTagButton = createButton("Unset Tag", Font.PLAIN, e -> handleUnsetTag());
        deleteTagButton = createButton("Delete Tag", Font.PLAIN, e -> handleDeleteTag());
        deleteAllTagsButton = createButton("Delete All Tags", Font.PLAIN, e -> handleDeleteAllTags());
        editMessageButton = createButton("Edit Message", Font.PLAIN, e -> handleEditMessage());

        // The add order sets the left-to-right order on screen, which differs from the creation
        // order above: Edit Message sits before the two delete buttons.
        panel.add(refreshButton);
        panel.add(findTagButton);
        panel.add(addTagButton);
        panel.add(unsetTagButton);
        panel.add(editMessageButton);
        panel.add(deleteTagButton);
        panel.add(deleteAllTagsButton);

        return panel;
    }

    /**
     * Builds a button with a 14-point font in the given style and the given click listener, with
     * the focus outline turned off.
     */
    private JButton createButton(String text, int fontStyle, ActionListener listener) {
        JButton button = new JButton(text);
        button.setFont(new Font(button.getFont().getName(), fontStyle, 14));
        button.setFocusPainted(false);
        button.addActionListener(listener);
        return button;
    }

    /**
     * Creates the status panel at the bottom.
     */
    private JPanel createStatusPanel() {
        JPanel panel = new JPanel(new BorderLayout(10, 0));

        statusLabel = new JLabel("Ready");
        panel.add(statusLabel, BorderLayout.WEST);

        progressBar = new JProgressBar();
        // Indeterminate and hidden until a server call makes it visible; each call hides it again
        // when it ends.
        progressBar.setIndeterminate(true);
        progressBar.setVisible(false);
        progressBar.setPreferredSize(new Dimension(200, 20));
        panel.add(progressBar, BorderLayout.EAST);

        return panel;
    }

    /**
     * Enables or disables all tag management buttons.
     */
    private void setTagButtonsEnabled(boolean enabled) {
        // Disabling always goes through, while enabling is ignored while no reader exists, so
        // callers may pass true after server work without checking the reader themselves.
        if (terminal == null && enabled) {
            return; // Don't enable buttons if reader isn't ready
        }
        addTagButton.setEnabled(enabled);
        findTagButton.setEnabled(enabled);
        unsetTagButton.setEnabled(enabled);
        deleteTagButton.setEnabled(enabled);
        deleteAllTagsButton.setEnabled(enabled);
        editMessageButton.setEnabled(enabled);
    }

    /**
     * Loads tags from the API.
     * Note: This method uses the templateId to call the correct API endpoint
     */
    private void loadTags() {
        // Called on the event thread; the table is cleared at once while loadedTags keeps the old
        // list until the response arrives, and the tag buttons stay disabled in between.
        statusLabel.setText("Loading tags...");
        progressBar.setVisible(true);
        refreshButton.setEnabled(false);
        setTagButtonsEnabled(false);
        tableModel.setRowCount(0); // Clear existing rows

        new Thread(() -> {
            try {
                // URL: /api/templates/{templateId}/tags
                String response = networkManager.get(API_URL + TEMPLATES_ENDPOINT + "/" + templateId + TAGS_ENDPOINT);

                // Parse response
                List<Tag> tags = parseTagsResponse(response);

                SwingUtilities.invokeLater(() -> {
                    // Assigning the list and adding rows in the same pass on the event thread
                    // keeps row i matched to loadedTags.get(i), since the table has no sorter.
                    loadedTags = tags;
                    for (Tag tag : tags) {
                        tableModel.addRow(new Object[]{
                                tag.uid,
                                tag.scanCount,
                                tag.message != null ? tag.message : "-",
                                tag.firstSeen != null ? tag.firstSeen : "-",
                                tag.lastScanned != null ? tag.lastScanned : "-"
                        });
                    }
                    statusLabel.setText("Loaded " + tags.size() + " tags");
                    progressBar.setVisible(false);
                    refreshButton.setEnabled(true);
                    setTagButtonsEnabled(true);
                });

            } catch (Exception e) {
                // Only failures of the GET itself land here; the table stays empty and the buttons
                // are enabled again so the user can retry with Refresh.
                SwingUtilities.invokeLater(() -> {
                    statusLabel.setText("Error: " + e.getMessage());
                    progressBar.setVisible(false);
                    refreshButton.setEnabled(true);
                    setTagButtonsEnabled(true);
                    JOptionPane.showMessageDialog(this,
                            "Failed to load tags: " + e.getMessage(),
                            "Error",
                            JOptionPane.ERROR_MESSAGE);
                });
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Parses tags from JSON response.
     * Accepts either a plain array or an object holding the array under "tags".
     */
    private List<Tag> parseTagsResponse(String jsonResponse) {
        // The list is filled as the array is walked, so an exception partway through returns the
        // entries parsed before it.
        List<Tag> tags = new ArrayList<>();
        try {
            JsonReader reader = Json.createReader(new StringReader(jsonResponse));

            JsonArray tagsArray;

            // Check if the response starts with '[' (an array)
            if (jsonResponse.trim().startsWith("[")) {
                tagsArray = reader.readArray();
            } else {
                // Assume it's an object and find the "tags" key
                JsonObject jsonObject = reader.readObject();
                // A missing "tags" key gives null, and the size() call below then throws, which
                // the catch turns into an empty list; a root that is neither array nor object
                // fails the same way.
                tagsArray = jsonObject.getJsonArray("tags"); // Key is "tags"
            }

            for (int i = 0; i < tagsArray.size(); i++) {
                JsonObject tagObj = tagsArray.getJsonObject(i);
                tags.add(createTagFromJson(tagObj));
            }

        } catch (Exception e) {
            System.err.println("Error parsing tags: " + e.getMessage());
            e.printStackTrace();
        }
        return tags;
    }

    /**
     * Creates a Tag object from JSON.
     */
    private Tag createTagFromJson(JsonObject tagObj) {
        // getInt and getString return their defaults when the key is missing or holds another
        // type: a missing id becomes 0, while a message key present with a JSON null becomes ""
        // rather than null. Optional keys that are absent stay null.
        return new Tag(
                tagObj.getInt("id", 0),
                tagObj.getInt("templateId", 0),
                tagObj.getString("uuid", ""),
                tagObj.getString("uid", ""),
                tagObj.getInt("scanCount", 0),
                tagObj.containsKey("lastScanDate") ? tagObj.getString("lastScanDate", "") : null,
                tagObj.containsKey("message") ? tagObj.getString("message", "") : null,
                tagObj.containsKey("firstSeen") ? tagObj.getString("firstSeen", "") : null,
                tagObj.containsKey("lastScanned") ? tagObj.getString("lastScanned", "") : null
        );
    }

    /**
     * The dialog is modal, so setVisible at the end blocks until it is disposed; Next hands this
     * same dialog to startScanTagDialog, which swaps its contents while it stays open.
     */
    private void showAddTagDialog() {
        JDialog dialog = new JDialog(this, "Add Tag", true);
        dialog.setLayout(new BorderLayout());
        dialog.setSize(400, 270);
        dialog.setLocationRelativeTo(this);

        JPanel contentPanel = new JPanel(new GridBagLayout());
        contentPanel.setBorder(new EmptyBorder(16, 16, 16, 16));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(5, 5, 5, 5);

        // Message field
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 0;
        contentPanel.add(new JLabel("Secure Message:"), gbc);

        gbc.gridx = 1;
        gbc.weightx = 1.0;
        // The text is trimmed when Next is pressed; an empty message is accepted and then only the
        // URL template is written.
        JTextField secureMsgField = new JTextField("", 18);
        contentPanel.add(secureMsgField, gbc);

        // "Unset tag first" checkbox
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.gridwidth = 2;
        gbc.weightx = 1.0;
        gbc.insets = new Insets(10, 5, 5, 5);
        // When ticked, the first authentication uses custom key 0 and the tag is factory reset
        // before being prepared; when clear, the tag must still hold the factory key 0.
        JCheckBox cbUnsetBeforeWrite = new JCheckBox("Unset tag before writing (for re-using old tags)");
        contentPanel.add(cbUnsetBeforeWrite, gbc);

        // Instructions
        gbc.gridy = 2;
        JLabel instruction = new JLabel(
                "<html>After entering the secure message,<br>please scan the new tag to add it to the template.</html>"
        );
        contentPanel.add(instruction, gbc);

        dialog.add(contentPanel, BorderLayout.CENTER);

        // Button panel
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(e -> dialog.dispose());

        JButton nextButton = new JButton("Next");
        // No validation happens here; once Next is pressed the dialog's contents are replaced, so
        // the button cannot be pressed twice.
        nextButton.addActionListener(e -> {
            String secureMsg = secureMsgField.getText().trim();
            boolean doUnset = cbUnsetBeforeWrite.isSelected();

            startScanTagDialog(dialog, secureMsg, doUnset);
        });

        buttonPanel.add(cancelButton);
        buttonPanel.add(nextButton);
        dialog.add(buttonPanel, BorderLayout.SOUTH);

        dialog.setVisible(true);
    }

    /**
     * Scans a new tag, optionally unsets it, prepares and writes it, then offers to register it on the server.
     */
    private void startScanTagDialog(JDialog dialog, String secureMsg, boolean doUnset) {
        // --- Replace dialog content with scanning UI ---
        dialog.getContentPane().removeAll();
        // The previous form has just been removed from the content pane, including its button
        // panel, so both the centre and the south areas are rebuilt here.
        JPanel scanPanel = new JPanel(new GridBagLayout());
        scanPanel.setBorder(new EmptyBorder(16, 16, 16, 16));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.weightx = 1.0;

        JLabel scanLabel = new JLabel("<html>Please scan the new tag...<br>(Click Cancel to stop)</html>", SwingConstants.CENTER);
        scanLabel.setFont(new Font(scanLabel.getFont().getName(), Font.PLAIN, 15));
        scanPanel.add(scanLabel, gbc);

        gbc.gridy = 1;
        gbc.insets = new Insets(15, 5, 5, 5);
        JProgressBar scanProgress = new JProgressBar();
        scanProgress.setIndeterminate(true);
        scanPanel.add(scanProgress, gbc);

        dialog.add(scanPanel, BorderLayout.CENTER);

        // "Cancel" button
        JPanel cancelPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        JButton cancelButton = new JButton("Cancel");
        cancelPanel.add(cancelButton);
        dialog.add(cancelPanel, BorderLayout.SOUTH);

        // While scanning, the title-bar close is ignored, so only Cancel can end the wait, and it
        // stops the worker and closes the dialog together.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        // --- End of UI change ---

        final AtomicBoolean cancelled = new AtomicBoolean(false);

        // The worker owns the card connection for this scan; the finally block below disconnects
        // it whether the sequence succeeds or fails.
        Thread workerThread = new Thread(() -> {
            Card card = null;
            DnaCommunicator dnaC = null;

            try {
                if (terminal == null) {
                    throw new IOException("Card reader not initialized.");
                }

                // 1. Wait for card
                while (true) {
                    // The cancel flag is checked between 500 ms waits, so a pressed Cancel is
                    // noticed within about half a second even if the wait itself keeps running.
                    if (cancelled.get()) {
                        throw new InterruptedException("Operation cancelled by user.");
                    }
                    if (terminal.waitForCardPresent(500)) {
                        break;
                    }
                }

                SwingUtilities.invokeLater(() -> {
                    scanLabel.setText("<html>Tag detected!<br>Connecting...</html>");
                    // Cancel is disabled once a card is present, so the multi-step card sequence
                    // cannot be interrupted partway.
                    cancelButton.setEnabled(false);
                });

                // 2. Connect and get UID
                card = terminal.connect("*");
                CardChannel channel = card.getBasicChannel();

                SwingUtilities.invokeLater(() -> scanLabel.setText("<html>Reading Tag UID...</html>"));
                byte[] uidBytes;
                // With random UID on, the reader-level UID is not the tag's fixed UID. The real
                // UID is read through an authenticated GetCardUid instead. Like step 4, this
                // authentication uses custom key 0 when unsetting and the factory key otherwise.
                if (useRandomUid) {
                    dnaC = new DnaCommunicator(); // Initialize for auth if random UID
                    // Each command from the library is wrapped in a CommandAPDU and sent on the
                    // basic channel, and the full response including the status word is returned;
                    // CardException is rethrown as IOException.
                    dnaC.setTransceiver(bytesToSend -> {
                        try {
                            ResponseAPDU response = channel.transmit(new CommandAPDU(bytesToSend));
                            return response.getBytes();
                        } catch (CardException e) {
                            throw new IOException("Card communication error: " + e.getMessage(), e);
                        }
                    });
                    dnaC.setLogger(info -> System.out.println("Communicator: " + info));
                    dnaC.beginCommunication();

                    SwingUtilities.invokeLater(() -> scanLabel.setText("<html>Authenticating (Key 0)...</html>"));
                    // A tag being reused still holds custom key 0, while a new one still holds the
                    // factory key, so the unset checkbox picks the key here.
                    if (!authenticateWithRetry(dnaC, 0, enableLrpAuth, doUnset, scanLabel, "Authenticating...")) {
                        throw new IOException("Authentication failed after 3 retries.");
                    }
                    try {
                        uidBytes = GetCardUid.run(dnaC);
                    } catch (Exception ex) {
                        throw new IOException("Failed to read tag UID: " + ex.getMessage(), ex);
                    }
                } else {
                    // With a fixed UID the reader's own Get Data command is enough and no
                    // authentication is needed.
                    uidBytes = readUid(channel);
                }
                if (uidBytes == null) throw new IOException("Failed to read tag UID.");
                // This hex string is what gets sent to the server and what the find, unset and
                // edit flows later compare against.
                String tagUidHex = Utils.bytesToHex(uidBytes);
                SwingUtilities.invokeLater(() -> scanLabel.setText("<html>UID: " + tagUidHex + "<br>Initializing communicator...</html>"));

                // 3. Initialize communicator (if not already done for random UID)
                if (dnaC == null) {
                    dnaC = new DnaCommunicator();
                    dnaC.setTransceiver(bytesToSend -> {
                        try {
                            ResponseAPDU response = channel.transmit(new CommandAPDU(bytesToSend));
                            return response.getBytes();
                        } catch (CardException e) {
                            throw new IOException("Card communication error: " + e.getMessage(), e);
                        }
                    });
                    dnaC.setLogger(info -> System.out.println("Communicator: " + info));
                    dnaC.beginCommunication();
                }

                // 4. Authenticate with key 0 (custom key when unsetting, otherwise factory key)
                SwingUtilities.invokeLater(() -> scanLabel.setText("<html>Authenticating (Key 0)...</html>"));
                // This authenticates again even when the random-UID path has just done so, giving
                // the unset or prepare step a fresh session.
                if (!authenticateWithRetry(dnaC, 0, enableLrpAuth, doUnset, scanLabel, "Authenticating...")) {
                    throw new IOException("Authentication failed after 3 retries.");
                }

                // ====================================================================
                // --- START OF "UNSET" LOGIC ---
                // ====================================================================
                if (doUnset) {
                    SwingUtilities.invokeLater(() -> scanLabel.setText("<html>Unsetting tag (factory reset)...</html>"));
                    // Unset expects a session on custom key 0 and needs the real UID to rebuild
                    // the diversified key 4 it has to remove.
                    if (!performUnsetOperation(dnaC, enableLrpAuth, uidBytes)) {
                        throw new Exception("Failed to unset tag.");
                    }

                    // After unset, factory key is restored (Key 0), so MUST re-authenticate
                    SwingUtilities.invokeLater(() -> scanLabel.setText("<html>Re-authenticating (Factory Key)...</html>"));
                    // After unset, key 0 is the factory key again, and this single attempt without
                    // retry opens the factory-key session that prepare expects.
                    if (!authenticate(dnaC, 0, enableLrpAuth, false)) { // Use factory key (Key 0)
                        throw new IOException("Authentication failed after unset.");
                    }
                }
                // ====================================================================
                // --- END OF "UNSET" LOGIC ---
                // ====================================================================


                // ====================================================================
                // --- START OF "PREPARE" LOGIC ---
                // ====================================================================
                SwingUtilities.invokeLater(() -> scanLabel.setText("<html>Preparing tag (setting keys)...</html>"));
                // Prepare expects a factory-key session and leaves the session on the new custom
                // key 0; it enables random UID only after the real UID has already been captured
                // above.
                if (!performPrepareOperation(dnaC, enableLrpAuth, uidBytes)) {
                    throw new Exception("Failed to prepare tag.");
                }
                // ====================================================================
                // --- END OF "PREPARE" LOGIC ---
                // ====================================================================


                // ====================================================================
                // --- START OF "WRITE" LOGIC ---
                // ====================================================================
                SwingUtilities.invokeLater(() -> scanLabel.setText("<html>Writing secure message...</html>"));
                // Runs in the session left by prepare, which is authenticated with the new custom
                // key 0.
                if (!performTagWriting(dnaC, secureMsg, enableLrpAuth)) {
                    throw new Exception("Failed to write secure message.");
                }
                // ====================================================================
                // --- END OF "WRITE" LOGIC ---
                // ====================================================================


                // 5. Success! Now call the API
                SwingUtilities.invokeLater(() -> {
                    scanProgress.setIndeterminate(false);
                    scanProgress.setValue(100);
                    scanLabel.setText("<html>Tag written successfully!<br>Registering with server...</html>");
                    dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                    // The title-bar close acts as Close, so the tag is registered either way.
                    dialog.addWindowListener(closeAs(cancelButton));
                    // The label changes from Cancel to Close, but the cancel listener added at the
                    // end of this method stays attached alongside the new one.
                    cancelButton.setText("Close");
                    cancelButton.setEnabled(true);

                    // Change the cancel button action to "Close" and call addTagToApi
                    cancelButton.addActionListener(ev -> {
                        dialog.dispose();
                        // The dialog is disposed first so that the registration status and refresh
                        // appear in the main window.
                        addTagToApi(secureMsg, tagUidHex);
                    });
                });

            } catch (Exception ex) {
                SwingUtilities.invokeLater(() -> {
                    scanProgress.setIndeterminate(false);
                    // Checking the flag as well covers a cancel whose interrupt surfaces as some
                    // exception type other than InterruptedException.
                    if (ex instanceof InterruptedException || cancelled.get()) {
                        scanLabel.setText("<html>Operation Cancelled.</html>");
                    } else {
                        scanLabel.setText("<html><font color='red'>ERROR:</font><br>" + ex.getMessage() + "<br>You may close this dialog.</html>");
                    }
                    dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                    cancelButton.setText("Close");
                    cancelButton.setEnabled(true);
                    // On failure nothing is registered; the added listener only closes the dialog.
                    cancelButton.addActionListener(ev -> dialog.dispose());
                });
                ex.printStackTrace();
            } finally {
                // disconnect(false) ends the connection without resetting the card; the
                // DnaCommunicator needs no separate close.
                if (card != null) {
                    try {
                        card.disconnect(false);
                    } catch (CardException e) { e.printStackTrace(); }
                }
            }
        });

        // Registered before the worker starts, and stays attached after the button is renamed to
        // Close.
        cancelButton.addActionListener(e -> {
            cancelled.set(true);
            workerThread.interrupt();
            dialog.dispose();
        });

        workerThread.start();
        // The dialog is already showing, because its modal setVisible is still blocking in
        // showAddTagDialog, so revalidate and repaint are enough to display the new content.
        dialog.revalidate();
        dialog.repaint();
    }

    /**
     * Makes the title-bar close of a finished scan dialog press its Close button, whose listener
     * sends the result to the server.
     */
    private static WindowAdapter closeAs(JButton closeButton) {
        // doClick runs the button's listeners as though it were pressed, so whatever the Close
        // button does, including a server update, also happens when the window is closed from the
        // title bar.
        return new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                closeButton.doClick();
            }
        };
    }

    private void handleEditMessage() {
        // The selected row is used directly as an index into loadedTags, which relies on loadTags
        // keeping the two in the same order.
        int selectedRow = tagsTable.getSelectedRow();
        if (selectedRow == -1) {
            JOptionPane.showMessageDialog(this, "Please select a tag to edit its message.", "No Tag Selected", JOptionPane.WARNING_MESSAGE);
            return;
        }

        Tag tagToEdit = loadedTags.get(selectedRow);
        // A tag with no message is treated as having "", so the comparison below has no null case.
        String currentMessage = tagToEdit.message != null ? tagToEdit.message : "";

        // Ask for new message using a simple dialog
        Object input = JOptionPane.showInputDialog(this,
                "Enter the new secure message for tag UID:\n" + tagToEdit.uid,
                "Edit Secure Message",
                JOptionPane.PLAIN_MESSAGE,
                null, null, currentMessage);

        if (input == null) { // User cancelled
            return;
        }

        // With no selection values, showInputDialog returns the typed String, or null when the
        // user cancels.
        String newMessage = input.toString();

        // Update if message has changed
        if (!newMessage.trim().equals(currentMessage)) {
            startEditTagScanDialog(tagToEdit, newMessage.trim());
        }
    }

    /**
     * Shows a dialog to scan the tag to confirm editing its message.
     */
    private void startEditTagScanDialog(Tag tagToEdit, String newMessage) {
        // --- This is a blocking modal dialog ---
        JDialog dialog = new JDialog(this, "Confirm Edit by Scanning", true);
        // Unlike the add flow, this method builds its own modal dialog; setVisible at the end
        // blocks the caller until it is disposed, after the worker has been started.
        dialog.setLayout(new BorderLayout());
        dialog.setSize(400, 220);
        dialog.setLocationRelativeTo(this);

        JPanel scanPanel = new JPanel(new GridBagLayout());
        scanPanel.setBorder(new EmptyBorder(16, 16, 16, 16));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;

        JLabel scanLabel = new JLabel("<html>Please scan the tag with UID:<br>" + tagToEdit.uid + "<br>to confirm the edit.</html>", SwingConstants.CENTER);
        scanLabel.setFont(new Font(scanLabel.getFont().getName(), Font.PLAIN, 15));
        scanPanel.add(scanLabel, gbc);

        gbc.gridy = 1;
        gbc.insets = new Insets(15, 5, 5, 5);
        JProgressBar scanProgress = new JProgressBar();
        scanProgress.setIndeterminate(true);
        scanPanel.add(scanProgress, gbc);

        dialog.add(scanPanel, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        JButton cancelButton = new JButton("Cancel");
        buttonPanel.add(cancelButton);
        dialog.add(buttonPanel, BorderLayout.SOUTH);

        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        final AtomicBoolean cancelled = new AtomicBoolean(false);

        Thread workerThread = new Thread(() -> {
            Card card = null;
            DnaCommunicator dnaC = null;

            try {
                if (terminal == null) throw new IOException("Card reader not initialized.");

                // 1. Wait for card
                while (true) {
                    if (cancelled.get()) throw new InterruptedException("Operation cancelled by user.");
                    if (terminal.waitForCardPresent(500)) break;
                }

                SwingUtilities.invokeLater(() -> {
                    scanLabel.setText("<html>Tag detected! Verifying...</html>");
                    cancelButton.setEnabled(false);
                });

                // 2. Connect and authenticate
                card = terminal.connect("*");
                CardChannel channel = card.getBasicChannel();
                dnaC = new DnaCommunicator();
                dnaC.setTransceiver(bytesToSend -> {
                    try {
                        ResponseAPDU response = channel.transmit(new CommandAPDU(bytesToSend));
                        return response.getBytes();
                    } catch (CardException e) {
                        throw new IOException("Card communication error: " + e.getMessage(), e);
                    }
                });
                dnaC.setLogger(info -> System.out.println("Communicator: " + info));
                dnaC.beginCommunication();

                SwingUtilities.invokeLater(() -> scanLabel.setText("<html>Authenticating...</html>"));
                // Always uses custom key 0, because a tag that is listed is expected to have been
                // prepared; a tag still on factory keys fails here.
                if (!authenticateWithRetry(dnaC, 0, enableLrpAuth, true, scanLabel, "Authenticating...")) {
                    throw new IOException("Authentication failed. Tag may not be in the correct state.");
                }

                // 3. Verify UID
                byte[] uidBytes = GetCardUid.run(dnaC);
                String scannedUidHex = Utils.bytesToHex(uidBytes);
                // Compared ignoring case, so a tag whose UID differs from the selected row only in
                // letter case still matches; any other tag is refused before anything is written.
                if (!scannedUidHex.equalsIgnoreCase(tagToEdit.uid)) {
                    throw new IOException("Scanned tag UID (" + scannedUidHex + ") does not match selected tag.");
                }

                // 4. Write new message
                SwingUtilities.invokeLater(() -> scanLabel.setText("<html>Tag confirmed.<br>Writing new message...</html>"));
                // Rewrites the URL template and encrypted message and then the file settings,
                // through performTagWriting, in the same way as the add flow.
                if (!performTagWriting(dnaC, newMessage, enableLrpAuth)) {
                    throw new Exception("Failed to write new message to tag.");
                }

                // 5. Success! Now call the API
                SwingUtilities.invokeLater(() -> {
                    scanProgress.setIndeterminate(false);
                    scanProgress.setValue(100);
                    scanLabel.setText("<html>Tag updated successfully!<br>Updating server...</html>");
                    dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                    dialog.addWindowListener(closeAs(cancelButton));
                    cancelButton.setText("Close");
                    cancelButton.setEnabled(true);
                    // As in the add flow, this listener runs alongside the cancel listener; the
                    // server is updated once, after the dialog is gone.
                    cancelButton.addActionListener(ev -> {
                        dialog.dispose();
                        // The server is updated when the dialog is closed, by Close or by the
                        // title bar, after a successful write.
                        updateTagMessageOnApi(tagToEdit.id, newMessage);
                    });
                });

            } catch (Exception ex) {
                SwingUtilities.invokeLater(() -> {
                    scanProgress.setIndeterminate(false);
                    if (ex instanceof InterruptedException || cancelled.get()) {
                        scanLabel.setText("<html>Operation Cancelled.</html>");
                    } else {
                        scanLabel.setText("<html><font color='red'>ERROR:</font><br>" + ex.getMessage() + "</html>");
                    }
                    dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                    cancelButton.setText("Close");
                    cancelButton.setEnabled(true);
                    cancelButton.addActionListener(ev -> dialog.dispose());
                });
                ex.printStackTrace();
            } finally {
                if (card != null) {
                    try {
                        card.disconnect(false);
                    } catch (CardException e) { e.printStackTrace(); }
                }
            }
        });

        cancelButton.addActionListener(e -> {
            cancelled.set(true);
            workerThread.interrupt();
            dialog.dispose();
        });

        workerThread.start();
        // Blocks here until the dialog is disposed by Cancel, Close, or the title bar once closing
        // is allowed.
        dialog.setVisible(true);
    }

    // --- API Call Methods ---

    private void addTagToApi(String secureMsg, String tagUid) {
        // Runs on the event thread after the scan dialog has been disposed; the tag is already
        // written when this is called.
        statusLabel.setText("Registering tag " + tagUid + "...");
        progressBar.setVisible(true);
        refreshButton.setEnabled(false);
        setTagButtonsEnabled(false);

        new Thread(() -> {
            try {
                // URL: /api/templates/{templateId}/tags
                String apiUrl = API_URL + TEMPLATES_ENDPOINT + "/" + this.templateId + TAGS_ENDPOINT;

                // Build the JSON object for the body
                JsonObject jsonBody = Json.createObjectBuilder()
                        .add("uid", tagUid)
                        .add("message", secureMsg)
                        .build();

                String requestBody = jsonBody.toString();

                // POST request
                networkManager.post(apiUrl, requestBody);

                SwingUtilities.invokeLater(() -> {
                    JOptionPane.showMessageDialog(this,
                            "Tag added successfully!",
                            "Success",
                            JOptionPane.INFORMATION_MESSAGE);
                    statusLabel.setText("Tag registered.");
                    progressBar.setVisible(false);
                    // loadTags shows the progress bar again and keeps the buttons disabled until
                    // the reload finishes, so the hide just above is short-lived.
                    loadTags(); // Refresh table
                });

            } catch (Exception e) {
                // On a server failure the tag stays written but unregistered; the buttons are
                // re-enabled so the user can act on it.
                SwingUtilities.invokeLater(() -> {
                    statusLabel.setText("Error: " + e.getMessage());
                    progressBar.setVisible(false);
                    refreshButton.setEnabled(true);
                    setTagButtonsEnabled(true);
                    JOptionPane.showMessageDialog(this,
                            "Failed to register tag with server: " + e.getMessage(),
                            "API Error",
                            JOptionPane.ERROR_MESSAGE);
                });
                e.printStackTrace();
            }
        }).start();
    }

    private void updateTagMessageOnApi(int tagId, String newMessage) {
        statusLabel.setText("Updating tag message on server...");
        progressBar.setVisible(true);
        refreshButton.setEnabled(false);
        setTagButtonsEnabled(false);

        new Thread(() -> {
            try {
                // URL: /api/templates/{templateId}/tags/{tagId}
                String apiUrl = API_URL + TEMPLATES_ENDPOINT + "/" + this.templateId + TAGS_ENDPOINT + "/" + tagId;

                // Build the JSON object for the body
                JsonObject jsonBody = Json.createObjectBuilder()
                        .add("message", newMessage)
                        .build();

                String requestBody = jsonBody.toString();

                // PUT request
                networkManager.put(apiUrl, requestBody);

                SwingUtilities.invokeLater(() -> {
                    JOptionPane.showMessageDialog(this,
                            "Tag message updated successfully!",
                            "Success",
                            JOptionPane.INFORMATION_MESSAGE);
                    statusLabel.setText("Tag message updated.");
                    progressBar.setVisible(false);
                    // The refresh brings in the new message as stored by the server rather than
                    // the local value.
                    loadTags(); // Refresh table
                });

            } catch (Exception e) {
                SwingUtilities.invokeLater(() -> {
                    statusLabel.setText("Error: " + e.getMessage());
                    progressBar.setVisible(false);
                    refreshButton.setEnabled(true);
                    setTagButtonsEnabled(true);
                    JOptionPane.showMessageDialog(this,
                            "Failed to update tag message on server: " + e.getMessage(),
                            "API Error",
                            JOptionPane.ERROR_MESSAGE);
                });
                e.printStackTrace();
            }
        }).start();
    }

    private void handleFindTag() {
        JDialog dialog = new JDialog(this, "Find Tag", true);
        dialog.setLayout(new BorderLayout());
        dialog.setSize(400, 220);
        dialog.setLocationRelativeTo(this);

        JPanel scanPanel = new JPanel(new GridBagLayout());
        scanPanel.setBorder(new EmptyBorder(16, 16, 16, 16));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.weightx = 1.0;

        JLabel scanLabel = new JLabel("<html>Please scan the tag you want to find...<br>(Click Cancel to stop)</html>", SwingConstants.CENTER);
        scanLabel.setFont(new Font(scanLabel.getFont().getName(), Font.PLAIN, 15));
        scanPanel.add(scanLabel, gbc);

        gbc.gridy = 1;
        gbc.insets = new Insets(15, 5, 5, 5);
        JProgressBar scanProgress = new JProgressBar();
        scanProgress.setIndeterminate(true);
        scanPanel.add(scanProgress, gbc);

        dialog.add(scanPanel, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        JButton closeButton = new JButton("Cancel");
        buttonPanel.add(closeButton);
        dialog.add(buttonPanel, BorderLayout.SOUTH);

        // As in the other scan dialogs, only Cancel can close it while the worker waits for a
        // card.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        final AtomicBoolean cancelled = new AtomicBoolean(false);

        Thread workerThread = new Thread(() -> {
            Card card = null;
            try {
                if (terminal == null) throw new IOException("Card reader not initialized.");

                while (true) {
                    if (cancelled.get()) throw new InterruptedException("Operation cancelled by user.");
                    if (terminal.waitForCardPresent(500)) break;
                }

                SwingUtilities.invokeLater(() -> {
                    scanLabel.setText("<html>Tag detected! Reading UID...</html>");
                    closeButton.setEnabled(false);
                });

                card = terminal.connect("*");
                CardChannel channel = card.getBasicChannel();

                byte[] uidBytes;
                // A random UID from the reader would never match a stored UID, so the real UID is
                // read through a session authenticated with custom key 0.
                if (useRandomUid) {
                    // Use secure authentication to read UID
                    DnaCommunicator dnaC = new DnaCommunicator();
                    dnaC.setTransceiver(bytesToSend -> {
                        try {
                            ResponseAPDU response = channel.transmit(new CommandAPDU(bytesToSend));
                            return response.getBytes();
                        } catch (CardException e) {
                            throw new IOException("Card communication error: " + e.getMessage(), e);
                        }
                    });
                    dnaC.setLogger(info -> System.out.println("Communicator: " + info));
                    dnaC.beginCommunication();

                    // Use custom key 0 to read UID
                    SwingUtilities.invokeLater(() -> scanLabel.setText("<html>Authenticating (Key 0)...</html>"));
                    if (!authenticateWithRetry(dnaC, 0, enableLrpAuth, true, scanLabel, "Authenticating (Key 0)...")) {
                        throw new IOException("Authentication failed. Check tag state and 'unset' box.");
                    }

                    try {
                        uidBytes = GetCardUid.run(dnaC);
                    } catch (Exception ex) {
                        throw new IOException("Failed to read tag UID: " + ex.getMessage(), ex);
                    }
                } else {
                    // Fixed-UID tags are identified by the reader's own Get Data command, without
                    // authentication.
                    uidBytes = readUid(channel);
                }

                if (uidBytes == null) throw new IOException("Failed to read tag UID.");
                String tagUidHex = Utils.bytesToHex(uidBytes);

                boolean found = false;
                // Searches the table model on the worker thread, matching column 0 against the
                // scanned UID while ignoring case; the first matching row wins.
                for (int i = 0; i < tableModel.getRowCount(); i++) {
                    String uidInTable = (String) tableModel.getValueAt(i, 0);
                    if (tagUidHex.equalsIgnoreCase(uidInTable)) {
                        // Found!
                        int rowIndex = i;
                        SwingUtilities.invokeLater(() -> {
                            scanLabel.setText("<html><font color='green'>Tag found!</font><br>UID: " + tagUidHex + "</html>");
                            scanProgress.setIndeterminate(false);

                            // Highlight and scroll to the row
                            tagsTable.setRowSelectionInterval(rowIndex, rowIndex);
                            // Scroll to the newly selected row
                            tagsTable.scrollRectToVisible(tagsTable.getCellRect(rowIndex, 0, true));

                            // The renamed button keeps its cancel listener, which now only
                            // disposes the dialog since the worker has finished.
                            closeButton.setText("OK");
                            closeButton.setEnabled(true);
                            dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                        });
                        found = true;
                        break;
                    }
                }

                // This code runs if the loop finishes without finding the tag
                if (!found) {
                    SwingUtilities.invokeLater(() -> {
                        scanLabel.setText("<html><font color='red'>Tag not found</font><br>This tag is not in the current template.</html>");
                        scanProgress.setIndeterminate(false);
                        closeButton.setText("OK");
                        closeButton.setEnabled(true);
                        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                    });
                }

            } catch (Exception ex) {
                // Unlike the other flows, errors here are only shown in the dialog and not
                // printed.
                SwingUtilities.invokeLater(() -> {
                    scanProgress.setIndeterminate(false);
                    if (ex instanceof InterruptedException || cancelled.get()) {
                        scanLabel.setText("<html>Operation Cancelled.</html>");
                    } else {
                        scanLabel.setText("<html><font color='red'>Error:</font><br>" + ex.getMessage() + "</html>");
                    }
                    closeButton.setText("Close");
                    closeButton.setEnabled(true);
                    dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                });
            } finally {
                if (card != null) {
                    try {
                        card.disconnect(false);
                    } catch (CardException e) { /* ignore */ }
                }
            }
        });

        closeButton.addActionListener(e -> {
            cancelled.set(true);
            workerThread.interrupt();
            dialog.dispose();
        });

        workerThread.start();
        dialog.setVisible(true);
    }

    /**
     * Factory resets a scanned tag and removes it from the server.
     */
    private void handleUnsetTag() {
        // First, confirm with user
        int confirm = JOptionPane.showConfirmDialog(this,
                "This will factory reset the tag and remove it from the template.\n" +
                        "Are you sure you want to continue?",
                "Confirm Unset Tag",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);

        // Anything other than Yes, including closing the confirmation box, leaves the tag
        // untouched.
        if (confirm != JOptionPane.YES_OPTION) {
            return;
        }

        // Create a modal dialog for scanning
        JDialog dialog = new JDialog(this, "Unset Tag", true);
        dialog.setLayout(new BorderLayout());
        dialog.setSize(400, 220);
        dialog.setLocationRelativeTo(this);

        JPanel scanPanel = new JPanel(new GridBagLayout());
        scanPanel.setBorder(new EmptyBorder(16, 16, 16, 16));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.weightx = 1.0;
        gbc.insets = new Insets(5, 5, 5, 5);

        JLabel scanLabel = new JLabel("<html>Please scan the tag to unset...<br>(Click Cancel to stop)</html>", SwingConstants.CENTER);
        scanLabel.setFont(new Font(scanLabel.getFont().getName(), Font.PLAIN, 15));
        scanPanel.add(scanLabel, gbc);

        JProgressBar scanProgress = new JProgressBar();
        scanProgress.setIndeterminate(true);
        gbc.gridy = 1;
        gbc.insets = new Insets(15, 5, 5, 5);
        scanPanel.add(scanProgress, gbc);

        dialog.add(scanPanel, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        JButton closeButton = new JButton("Cancel");
        buttonPanel.add(closeButton);
        dialog.add(buttonPanel, BorderLayout.SOUTH);

        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        final AtomicBoolean cancelled = new AtomicBoolean(false);

        Thread workerThread = new Thread(() -> {
            Card card = null;
            byte[] tagUidBytes = null;
            DnaCommunicator dnaC = null; // Declare here to pass to unset
            try {
                if (terminal == null) {
                    throw new IOException("Card reader not initialized.");
                }

                // 1. Wait for card
                while (true) {
                    if (cancelled.get()) throw new InterruptedException("Operation cancelled by user.");
                    if (terminal.waitForCardPresent(500)) break;
                }

                SwingUtilities.invokeLater(() -> {
                    scanLabel.setText("<html>Tag detected! Reading UID...</html>");
                    closeButton.setEnabled(false);
                });

                // 2. Connect and get UID
                card = terminal.connect("*");
                CardChannel channel = card.getBasicChannel();
                // With random UID the real UID can only be read after authenticating with custom
                // key 0, so the session is opened before the UID is known.
                if (useRandomUid) {
                    // Initialize dnaC and authenticate using custom key 0
                    // This requires a card connection *before* auth
                    dnaC = new DnaCommunicator();
                    dnaC.setTransceiver(bytesToSend -> {
                        try {
                            ResponseAPDU response = channel.transmit(new CommandAPDU(bytesToSend));
                            return response.getBytes();
                        } catch (CardException e) {
                            throw new IOException("Card communication error: " + e.getMessage(), e);
                        }
                    });
                    dnaC.setLogger(info -> System.out.println("Communicator: " + info));
                    dnaC.beginCommunication();

                    if (!authenticateWithRetry(dnaC, 0, enableLrpAuth, true, scanLabel, "Authenticating (Key 0)...")) {
                        throw new IOException("Authentication failed. Check tag state and 'unset' box.");
                    }

                    try {
                        tagUidBytes = GetCardUid.run(dnaC); // Reuse authenticated session
                    } catch (Exception ex) {
                        throw new IOException("Failed to read tag UID: " + ex.getMessage(), ex);
                    }

                } else {
                    // For fixed UID, use the quick direct APDU
                    tagUidBytes = readUid(channel);
                }

                if (tagUidBytes == null) throw new IOException("Failed to read tag UID.");
                String tagUidHex = Utils.bytesToHex(tagUidBytes);

                // 3. Initialize communicator (if not already done)
                if (dnaC == null) {
                    dnaC = new DnaCommunicator();
                    dnaC.setTransceiver(bytesToSend -> {
                        try {
                            ResponseAPDU response = channel.transmit(new CommandAPDU(bytesToSend));
                            return response.getBytes();
                        } catch (CardException e) {
                            throw new IOException("Card communication error: " + e.getMessage(), e);
                        }
                    });
                    dnaC.setLogger(info -> System.out.println("Communicator: " + info));
                    dnaC.beginCommunication();
                }

                // 4. Authenticate with custom key 0 to begin
                SwingUtilities.invokeLater(() -> scanLabel.setText("<html>UID: " + tagUidHex + "<br>Authenticating...</html>"));

                // Authenticates again even on the random-UID path, giving performUnsetOperation a
                // fresh session on custom key 0.
                if (!authenticateWithRetry(dnaC, 0, enableLrpAuth, true, scanLabel, "Authenticating (Key 0)...")) {
                    throw new IOException("Authentication failed. Check tag state and 'unset' box.");
                }

                // 5. Perform the unset
                SwingUtilities.invokeLater(() -> scanLabel.setText("<html>Unsetting tag (factory reset)...</html>"));
                // The real UID is needed here to rebuild the diversified key 4 before resetting
                // it.
                if (!performUnsetOperation(dnaC, enableLrpAuth, tagUidBytes)) {
                    throw new Exception("Failed to unset tag.");
                }

                // 6. Success! Now call the API to delete
                SwingUtilities.invokeLater(() -> {
                    scanLabel.setText("<html><font color='green'>Tag unset successfully!</font><br>Removing from server...</html>");
                    scanProgress.setIndeterminate(false);
                    closeButton.setText("OK");
                    closeButton.setEnabled(true);
                    dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

                    // Find tag ID from loaded tags
                    int tagApiId = -1;
                    for (Tag tag : loadedTags) {
                        if (tag.uid.equalsIgnoreCase(tagUidHex)) {
                            tagApiId = tag.id;
                            break;
                        }
                    }

                    if (tagApiId != -1) {
                        // deleteTag refreshes the table itself once the server delete succeeds.
                        deleteTag(tagApiId); // This calls the API
                    } else {
                        // A reset tag that is not in this template only triggers a reload, with no
                        // server delete.
                        JOptionPane.showMessageDialog(dialog, "Tag was not found on the server, but has been physically reset.", "Info", JOptionPane.INFORMATION_MESSAGE);
                        loadTags(); // Just refresh to be safe
                    }
                });

            } catch (Exception ex) {
                SwingUtilities.invokeLater(() -> {
                    scanProgress.setIndeterminate(false);
                    if (ex instanceof InterruptedException || cancelled.get()) {
                        scanLabel.setText("<html>Operation Cancelled.</html>");
                    } else {
                        scanLabel.setText("<html><font color='red'>Error:</font><br>" + ex.getMessage() + "</html>");
                    }
                    closeButton.setText("Close");
                    closeButton.setEnabled(true);
                    dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                });
            } finally {
                if (card != null) {
                    try {
                        card.disconnect(false);
                    } catch (CardException e) { /* ignore */ }
                }
            }
        });

        closeButton.addActionListener(e -> {
            cancelled.set(true);
            workerThread.interrupt();
            dialog.dispose();
        });

        workerThread.start();
        dialog.setVisible(true);
    }


    private void handleDeleteTag() {
        int selectedRow = tagsTable.getSelectedRow();
        // The extra size check covers a selected row with no matching entry in loadedTags.
        if (selectedRow == -1 || selectedRow >= loadedTags.size()) {
            JOptionPane.showMessageDialog(this,
                    "Please select a tag to delete.",
                    "No Tag Selected",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }

        Tag tag = loadedTags.get(selectedRow);

        // Only deletes from the server (DB), does NOT touch the physical tag.
        int confirm = JOptionPane.showConfirmDialog(this,
                "This only deletes the tag from the server.\nIt does NOT factory reset the physical tag.\n\n" +
                        "Delete tag (UID: " + tag.uid + ")?",
                "Confirm Server-Only Delete",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);

        if (confirm == JOptionPane.YES_OPTION) {
            deleteTag(tag.id); // Call API to delete from server
        }
    }

    private void handleDeleteAllTags() {
        // Uses the list from the last successful load; an empty list means there is nothing to
        // send a delete for.
        if (loadedTags.isEmpty()) {
            JOptionPane.showMessageDialog(this, "There are no tags to delete.", "No Tags", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        // Only deletes from the server (DB), does NOT touch physical tags.
        int confirm = JOptionPane.showConfirmDialog(this,
                "This only deletes ALL tags from the server.\nIt does NOT factory reset any physical tags.\nThis action cannot be undone.",
                "Confirm Delete All Tags",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);

        if (confirm == JOptionPane.YES_OPTION) {
            // A single DELETE on the template's tag collection removes all of them on the server.
            deleteAllTags(); // Call API to delete ALL tags for this template
        }
    }

    /**
     * Deletes a single tag from the server.
     */
    private void deleteTag(int tagId) {
        statusLabel.setText("Deleting tag...");
        progressBar.setVisible(true);
        refreshButton.setEnabled(false);
        setTagButtonsEnabled(false);

        new Thread(() -> {
            try {
                // The single-tag URL matches the one used by updateTagMessageOnApi.
                String url = API_URL + TEMPLATES_ENDPOINT + "/" + templateId + TAGS_ENDPOINT + "/" + tagId;
                networkManager.delete(url);

                SwingUtilities.invokeLater(() -> {
                    JOptionPane.showMessageDialog(this,
                            "Tag deleted successfully.",
                            "Tag Deleted",
                            JOptionPane.INFORMATION_MESSAGE);
                    // The success path leaves the progress bar and buttons to loadTags, which
                    // resets them when the reload finishes.
                    loadTags(); // Refresh the table
                });

            } catch (Exception e) {
                SwingUtilities.invokeLater(() -> {
                    statusLabel.setText("Error: " + e.getMessage());
                    progressBar.setVisible(false);
                    refreshButton.setEnabled(true);
                    setTagButtonsEnabled(true);
                    JOptionPane.showMessageDialog(this,
                            "Failed to delete tag: " + e.getMessage(),
                            "Error",
                            JOptionPane.ERROR_MESSAGE);
                });
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Deletes all tags for the current template from the server.
     */
    private void deleteAllTags() {
        statusLabel.setText("Deleting all tags...");
        progressBar.setVisible(true);
        refreshButton.setEnabled(false);
        setTagButtonsEnabled(false);

        new Thread(() -> {
            try {
                // The collection URL, the same one used to list and add tags, so this DELETE
                // covers every tag of the template.
                String url = API_URL + TEMPLATES_ENDPOINT + "/" + templateId + TAGS_ENDPOINT;
                networkManager.delete(url);

                SwingUtilities.invokeLater(() -> {
                    JOptionPane.showMessageDialog(this,
                            "All tags deleted successfully.",
                            "Tags Deleted",
                            JOptionPane.INFORMATION_MESSAGE);
                    loadTags(); // Refresh the table
                });

            } catch (Exception e) {
                SwingUtilities.invokeLater(() -> {
                    statusLabel.setText("Error: " + e.getMessage());
                    progressBar.setVisible(false);
                    refreshButton.setEnabled(true);
                    setTagButtonsEnabled(true);
                    JOptionPane.showMessageDialog(this,
                            "Failed to delete all tags: " + e.getMessage(),
                            "Error",
                            JOptionPane.ERROR_MESSAGE);
                });
                e.printStackTrace();
            }
        }).start();
    }

    // --- Helper Methods (Read, Auth, Unset, Prepare, etc.) ---

    private byte[] readUid(CardChannel channel) throws CardException {
        // CLA=FF INS=CA P1=00 P2=00 Le=00
        byte[] getUidCommand = {(byte) 0xFF, (byte) 0xCA, 0x00, 0x00, 0x00};
        // This is the PC/SC Get Data pseudo-command, answered by the reader itself; with random
        // UID enabled it returns the random value rather than the tag's fixed UID.
        ResponseAPDU response = channel.transmit(new CommandAPDU(getUidCommand));

        // 0x9000 is the success status word; any other status gives null, which callers turn into
        // a "Failed to read tag UID" error.
        if (response.getSW() == 0x9000) {
            return response.getData();
        }

        return null;
    }

    /**
     * Single attempt with no delay, used inside card sequences; only IOException becomes false,
     * other exceptions from the library reach the caller.
     */
    private boolean authenticate(DnaCommunicator dnaC, int keyNumber, boolean isLrp, boolean useCustomKeys) {
        // Null only when a custom hex key cannot be parsed; the factory key is never null here.
        byte[] key = getKeyByNumber(keyNumber, useCustomKeys);
        if (key == null) {
            System.err.println("Error: Could not get key for authentication");
            return false;
        }

        try {
            if (isLrp) {
                return LRPEncryptionMode.authenticateLRP(dnaC, keyNumber, key);
            } else {
                return AESEncryptionMode.authenticateEV2(dnaC, keyNumber, key);
            }
        } catch (IOException e) {
            System.err.println("Authentication failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Examples: (2, true) parses key3, (7, true) gives the factory key, any number with false
     * gives the factory key, and an unparsable custom key gives null.
     */
    private byte[] getKeyByNumber(int keyNumber, boolean useCustom) {
        if (!useCustom) {
            // Factory default key
            return Ntag424.FACTORY_KEY;
        }

        try {
            return switch (keyNumber) {
                case 0 -> Utils.hexStringToByteArray(key1);
                case 1 -> Utils.hexStringToByteArray(key2);
                case 2 -> Utils.hexStringToByteArray(key3);
                case 3 -> Utils.hexStringToByteArray(key4);
                case 4 -> Utils.hexStringToByteArray(key5);
                default -> Ntag424.FACTORY_KEY;
            };
        } catch (Exception e) {
            System.err.println("Failed to parse hex key: " + e.getMessage());
            return null;
        }
    }

    /**
     * Falls back to the factory key when either setting is missing or systemAppKey is shorter than
     * six bytes, so prepare and unset then treat slot 4 as holding the factory key.
     */
    private byte[] getDiversifiedKey(byte[] uid) {
        KeyInfo keyInfo = new KeyInfo();
        keyInfo.diversifyKeys = true;

        byte[] masterKeyBytes = Utils.hexStringToByteArray(masterKey);
        byte[] systemAppKeyBytes = Utils.hexStringToByteArray(systemAppKey);

        if (masterKeyBytes == null || systemAppKeyBytes == null || systemAppKeyBytes.length < 6) {
            System.err.println("Could not get master key or system/app components for diversification");
            return Ntag424.FACTORY_KEY;
        }

        keyInfo.key = masterKeyBytes;

        keyInfo.systemIdentifier = new byte[3];
        // With systemAppKey bytes b0 to b5, the system identifier is b3 b4 b5; any bytes beyond
        // the sixth are ignored.
        System.arraycopy(systemAppKeyBytes, 3, keyInfo.systemIdentifier, 0, 3);

        keyInfo.applicationId = new byte[3];
        // The application id takes b0 b1 b2, the first three bytes.
        System.arraycopy(systemAppKeyBytes, 0, keyInfo.applicationId, 0, 3);

        // The result depends on the UID passed in, so prepare and unset must both pass the tag's
        // real UID for the key written by one to be accepted by the other.
        byte[] diversifiedKey = keyInfo.generateKeyForCardUid(uid);
        System.out.println("Diversified key generated");
        return diversifiedKey;
    }

    /**
     * Performs the complex unsetting operation on a tag, removing all custom
     * keys, NDEF data, and resetting file permissions to factory defaults.
     */
    private boolean performUnsetOperation(DnaCommunicator dnaC, boolean isLrpAuthenticationMode, byte[] realTagUid) {
        // Expects a session authenticated with custom key 0; returns false when a step aborts and
        // turns any exception into false, so callers see no exception from here.
        System.out.println("Performing unset operation...");
        boolean success;

        try {
            // Set CC File (01h) with default data
            WriteData.run(dnaC, Ntag424.CC_FILE_NUMBER, Constants.NDEF_FILE_01_CAPABILITY_CONTAINER_DEFAULT, 0);
            System.out.println("File 01h Writing the Capability Container SUCCESS");

            // Set File 02h permissions and SDM settings
            FileSettings fileSettings02 = GetFileSettings.run(dnaC, Ntag424.NDEF_FILE_NUMBER);
            if (fileSettings02 == null) {
                System.err.println("getFileSettings File 02 Error, Operation aborted");
                return false;
            }

            SDMSettings sdmSettings = new SDMSettings();
            sdmSettings.sdmEnabled =  false;
            sdmSettings.sdmMetaReadPerm = 15; // Deny
            sdmSettings.sdmFileReadPerm = 15; // Deny
            sdmSettings.sdmReadCounterRetrievalPerm = 15; // Deny
            sdmSettings.sdmOptionEncryptFileData =  false;
            fileSettings02.sdmSettings = sdmSettings;

            fileSettings02.readWritePerm = 0xE;
            fileSettings02.changePerm = 0x0;
            fileSettings02.readPerm = 0xE;
            fileSettings02.writePerm = 0xE;
            // File settings are changed before clearing, so the clearing writes run under the new
            // permissions.
            ChangeFileSettings.run(dnaC, Ntag424.NDEF_FILE_NUMBER, fileSettings02);
            System.out.println("File 02h Change File Settings SUCCESS");

            // Clear File 02h
            success = clearFile02(dnaC);
            if (!success) return false;
            System.out.println("File 02h Clearing SUCCESS");

            // Authentication with custom key 0
            success = authenticate(dnaC, 0, isLrpAuthenticationMode, true);
            if (!success) {
                System.err.println("Authentication FAILURE. Authentication not possible, Operation aborted");
                return false;
            }
            System.out.println("Authentication SUCCESS");

            // Change App-Key 3
            success = changeKeyToDefault(dnaC, 3);
            if (success) {
                System.out.println("Change Application Key 3 SUCCESS");
            } else {
                System.err.println("Change Application Key 3 FAILURE (maybe already FACTORY key?)");
                success = authenticate(dnaC, 0, isLrpAuthenticationMode, true);
                if (!success) {
                    System.err.println("Error on Authentication with ACCESS KEY 0, aborted");
                    return false;
                }
            }

            // Change App-Key 4 with diversified key
            byte[] diversifiedKey = getDiversifiedKey(realTagUid);
            try {
                ChangeKey.run(dnaC, 4, diversifiedKey, Ntag424.FACTORY_KEY, 0);
                success = true;
            } catch (IOException e) {
                System.err.println("ChangeKey 4 IOException: " + e.getMessage());
                success = false;
            }

            if (success) {
                System.out.println("Change Application Key 4 SUCCESS");
            } else {
                System.err.println("Change Application Key 4 FAILURE");
            }

            // Authentication with custom key 0 (again!)
            success = authenticate(dnaC, 0, isLrpAuthenticationMode, true);
            if (!success) {
                System.err.println("Authentication FAILURE for key reset");
                return false;
            }
            System.out.println("Authentication SUCCESS for key reset");

            // Change App-Key 1
            success = changeKeyToDefault(dnaC, 1);
            if (success) {
                System.out.println("Change Application Key 1 SUCCESS");
            } else {
                System.err.println("Change Application Key 1 FAILURE (maybe already FACTORY key?)");
                success = authenticate(dnaC, 0, isLrpAuthenticationMode, true);
                if (!success) {
                    System.err.println("Error on Authentication with ACCESS KEY 0, aborted");
                    return false;
                }
            }

            // Change App-Key 2
            success = changeKeyToDefault(dnaC, 2);
            if (success) {
                System.out.println("Change Application Key 2 SUCCESS");
            } else {
                System.err.println("Change Application Key 2 FAILURE (maybe already FACTORY key?)");
                success = authenticate(dnaC, 0, isLrpAuthenticationMode, true);
                if (!success) {
                    System.err.println("Error on Authentication with ACCESS KEY 0, aborted");
                    return false;
                }
            }

            // Change App-Key 0
            success = changeKeyToDefault(dnaC, 0);
            if (success) {
                System.out.println("Change Application Key 0 SUCCESS");
            } else {
                System.err.println("Change Application Key 0 FAILURE (maybe already FACTORY key?)");
            }
            return true;

        } catch (Exception e) {
            System.err.println("Exception: " + e.getMessage());
            return false;
        }
    }

    private boolean clearFile02(DnaCommunicator dnaC) {
        // Five 51-byte writes at offsets 0, 51, 102, 153 and 204 zero bytes 0 to 254, and the
        // single byte at offset 255 completes 256 bytes.
        byte[] bytes51Blank = new byte[51];
        byte[] bytes01Blank = new byte[1];

        try {
            // Each write gets its own copy of the zero array.
            WriteData.run(dnaC, Ntag424.NDEF_FILE_NUMBER, bytes51Blank.clone(), 0);
            WriteData.run(dnaC, Ntag424.NDEF_FILE_NUMBER, bytes51Blank.clone(), 51);
            WriteData.run(dnaC, Ntag424.NDEF_FILE_NUMBER, bytes51Blank.clone(), 102);
            WriteData.run(dnaC, Ntag424.NDEF_FILE_NUMBER, bytes51Blank.clone(), 153);
            WriteData.run(dnaC, Ntag424.NDEF_FILE_NUMBER, bytes51Blank.clone(), 204);
            WriteData.run(dnaC, Ntag424.NDEF_FILE_NUMBER, bytes01Blank.clone(), 255);
            return true;
        } catch (IOException e) {
            System.err.println("writeData IOException: " + e.getMessage());
            return false;
        }
    }

    /**
     * Mirror of changeKeyToCustom: the old key is the custom key for this slot, the new key is the
     * factory key, and the version is 0; only IOException is turned into false.
     */
    private boolean changeKeyToDefault(DnaCommunicator dnaC, int keyNumber) {
        byte[] oldKey = getKeyByNumber(keyNumber, true);
        try {
            ChangeKey.run(dnaC, keyNumber, oldKey, Ntag424.FACTORY_KEY, 0);
            return true;
        } catch (IOException e) {
            System.err.println("ChangeKey " + keyNumber + " IOException: " + e.getMessage());
            return false;
        }
    }

    /**
     * Prepare Operation - Sets up tag for use by setting keys and permissions.
     */
    private boolean performPrepareOperation(DnaCommunicator dnaC, boolean isLrpAuthenticationMode, byte[] realTagUid)
            throws IOException, ProtocolException {

        // Expects a session authenticated with the factory key 0; card errors are thrown, and
        // false is returned only when the factory-key re-authentication below fails.
        System.out.println("Performing prepare operation...");

        // TT Capability
        if (enableTagTamper) {
            SetTTCapability.run(dnaC);
            System.out.println("SetTTCapability SUCCESS");
        }

        // Random UID
        if (useRandomUid) {
            // Turning on random UID here does not change uidBytes, which the caller captured
            // before this step.
            SetPICCConfiguration.run(dnaC);
            System.out.println("SetRandomUIdCapability SUCCESS");
        }

        // Write CC File
        WriteData.run(dnaC, Ntag424.CC_FILE_NUMBER, Constants.NDEF_FILE_01_CAPABILITY_CONTAINER_R, 0);
        System.out.println("File 01h Writing the Capability Container SUCCESS");

        // Set File 01h settings
        FileSettings fileSettings01 = GetFileSettings.run(dnaC, Ntag424.CC_FILE_NUMBER);
        fileSettings01.readPerm = 0xE; // Allow read with no key
        ChangeFileSettings.run(dnaC, Ntag424.CC_FILE_NUMBER, fileSettings01);
        System.out.println("File 01h Change File Settings SUCCESS");

        // Set File 02h SDM settings
        SDMSettings sdmSettings = new SDMSettings();
        // SDM stays off in the prepared state; performTagWriting turns it on with its own
        // settings.
        sdmSettings.sdmEnabled = false;
        sdmSettings.sdmMetaReadPerm = 14; // Allow
        sdmSettings.sdmFileReadPerm = 2;  // Key 2
        sdmSettings.sdmReadCounterRetrievalPerm = 15; // Deny
        sdmSettings.sdmOptionEncryptFileData = false; // Plain data

        // Write NDEF URL Template
        NdefTemplateMaster master = new NdefTemplateMaster();
        master.usesLRP = isLrpAuthenticationMode;
        master.fileDataLength = 0; // Plain data

        // The plain configured URL is written here, without the placeholders that
        // performTagWriting adds.
        byte[] ndefRecord = master.generateNdefTemplateFromUrlString(url, sdmSettings);
        WriteData.run(dnaC, Ntag424.NDEF_FILE_NUMBER, ndefRecord, 0);
        System.out.println("File 02h Writing the NDEF URL Template SUCCESS");

        // Re-authenticate with key 0
        boolean success = authenticate(dnaC, 0, isLrpAuthenticationMode, false); // false = factory key
        if (!success) {
            System.err.println("Re-authentication failed for key changes");
            return false;
        }

        // Change application keys
        changeApplicationKeys(dnaC, isLrpAuthenticationMode, realTagUid);

        return true;
    }

    /**
     * Changes application keys during preparation.
     */
    private void changeApplicationKeys(DnaCommunicator dnaC, boolean isLrpAuthenticationMode, byte[] realTagUid) throws IOException {
        // Change key 0 first
        byte[] newKey0 = getKeyByNumber(0, true);
        boolean success = changeKeyToCustom(dnaC, 0, newKey0);

        if (success) {
            System.out.println("Change Application Key 0 SUCCESS");

            // Re-authenticate with new key 0
            success = authenticate(dnaC, 0, isLrpAuthenticationMode, true);
            if (!success) {
                throw new IOException("Re-authentication with new Key 0 failed");
            }

            // Change other keys
            // Application Key 1
            byte[] newKey1 = getKeyByNumber(1, true);
            // Failures of keys 1 to 3 are only logged, and the remaining keys are still attempted.
            success = changeKeyToCustom(dnaC, 1, newKey1);
            if (success) System.out.println("Change Application Key 1 SUCCESS");
            else System.err.println("Change Application Key 1 FAILURE");

            // Application Key 2
            byte[] newKey2 = getKeyByNumber(2, true);
            success = changeKeyToCustom(dnaC, 2, newKey2);
            if (success) System.out.println("Change Application Key 2 SUCCESS");
            else System.err.println("Change Application Key 2 FAILURE");

            // Application Key 3
            byte[] newKey3 = getKeyByNumber(3, true);
            success = changeKeyToCustom(dnaC, 3, newKey3);
            if (success) System.out.println("Change Application Key 3 SUCCESS");
            else System.err.println("Change Application Key 3 FAILURE");

            // Application Key 4 with diversified key
            byte[] newKey4 = getDiversifiedKey(realTagUid);
            success = changeKeyToCustom(dnaC, 4, newKey4);
            if (success) System.out.println("Change Application Key 4 SUCCESS");
            else System.err.println("Change Application Key 4 FAILURE");
        } else {
            throw new IOException("Change Application Key 0 FAILURE");
        }
    }

    /**
     * Helper method to change a key from the factory key to a custom value.
     */
    private boolean changeKeyToCustom(DnaCommunicator dnaC, int keyNumber, byte[] newKey) {
        // Assumes the slot still holds the factory key and gives the new key version 1, while the
        // reset path writes version 0; any exception becomes false.
        try {
            int keyVersion = 1;
            ChangeKey.run(dnaC, keyNumber, Ntag424.FACTORY_KEY, newKey, keyVersion);
            return true;
        } catch (Exception e) {
            System.err.println("ChangeKey " + keyNumber + " failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Writes tag content - configures SDM and writes data.
     */
    private boolean performTagWriting(DnaCommunicator dnaC, String tagData, boolean isLrpAuthenticationMode) throws IOException, ProtocolException {
        // Expects an authenticated session; the current file 02 settings are read first to learn
        // which key numbers guard reading, writing and changing it.
        System.out.println("Performing tag writing operation...");

        FileSettings fileSettings02 = GetFileSettings.run(dnaC, Ntag424.NDEF_FILE_NUMBER);
        if (fileSettings02 == null) {
            System.err.println("getFileSettings File 02 Error, Operation aborted");
            return false;
        }

        // The permission value is used as a key number in the authentication below.
        int readWriteAccessKey = fileSettings02.readWritePerm;

        // Authenticate for read/write operations
        if (readWriteAccessKey != 0xE && readWriteAccessKey != 0x0) {
            boolean success = authenticate(dnaC, readWriteAccessKey, isLrpAuthenticationMode, true);
            if (!success) {
                System.err.println("Authentication with key " + readWriteAccessKey + " failed");
                return false;
            }
        }

        // Configure SDM settings
        SDMSettings sdmSettings = new SDMSettings();
        sdmSettings.sdmEnabled = true;
        sdmSettings.sdmMetaReadPerm = 3;
        sdmSettings.sdmFileReadPerm = 4;
        sdmSettings.sdmReadCounterRetrievalPerm = 15; // Deny
        sdmSettings.sdmOptionEncryptFileData = true;

        // Scan limit
        if (scanLimit > 0) {
            sdmSettings.sdmOptionReadCounterLimit = true;
            sdmSettings.sdmReadCounterLimit = scanLimit;
        }

        sdmSettings.sdmOptionUid = true;
        sdmSettings.sdmOptionReadCounter = true;

        // Write NDEF URL Template
        NdefTemplateMaster master = new NdefTemplateMaster();
        master.usesLRP = isLrpAuthenticationMode;

        // Get tag tamper status for message suffix
        byte[] ttStatus = null;
        // A ProtocolException while reading the tamper status only drops the suffix; other
        // exceptions end the write.
        if (enableTagTamper) {
            try {
                ttStatus = GetTTStatus.run(dnaC);
                System.out.println("TT Status: " + Utils.bytesToHex(ttStatus));
            } catch (ProtocolException e) {
                System.err.println("Could not read TT status");
            }
        }

        // Append TT status to message if TT enabled
        String dataToWrite = tagData;
        if (enableTagTamper && ttStatus != null) {
            // With message "hello", a first status byte equal to 'C' gives "hello#1", and any
            // other byte gives "hello#0".
            char ttSuffix = (ttStatus[0] == 'C') ? '1' : '0';
            dataToWrite = tagData + "#" + ttSuffix;
        }

        byte[] fileData = dataToWrite.getBytes(StandardCharsets.UTF_8);
        // The reserved length is the UTF-8 length rounded up to 16, for example 7 bytes for
        // "hello#1" reserve 16 bytes.
        master.fileDataLength = calculateEncryptedDataLength(dataToWrite);
        System.out.println("Length of encrypted file data set to " + master.fileDataLength + " bytes");

        // Build URL with CMAC and encryption
        String urlWithPlaceholders = buildUrlWithPlaceholders(url);

        // The template is written first, so the encrypted data written next lands inside it.
        byte[] ndefRecord = master.generateNdefTemplateFromUrlString(urlWithPlaceholders, sdmSettings);
        System.out.println("Length of ndef record " + ndefRecord.length + " bytes");
        WriteData.run(dnaC, Ntag424.NDEF_FILE_NUMBER, ndefRecord, 0);
        System.out.println("File 02h Writing NDEF URL Template SUCCESS");

        // Write encrypted file data
        if (dataToWrite != null && !dataToWrite.isEmpty()) {
            // For a 20-character URL without "?", the placeholders add 34 characters, giving a
            // string of 54, so the data is written at offset 70, or 86 in LRP mode; the length
            // counts characters, not UTF-8 bytes.
            int baseOffset = urlWithPlaceholders.length() + 16;
            // LRP mode shifts the file data offset by another 16 bytes
            int offset = isLrpAuthenticationMode ? baseOffset + 16 : baseOffset;
            WriteData.run(dnaC, Ntag424.NDEF_FILE_NUMBER, fileData, offset);
            System.out.println("File 02h Writing Tag Data SUCCESS: " + dataToWrite);
        }

        // Change file settings
        int changeAccessRightsKey = fileSettings02.changePerm;
        if (changeAccessRightsKey != readWriteAccessKey) {
            boolean success = authenticate(dnaC, changeAccessRightsKey, isLrpAuthenticationMode, true);
            if (!success) {
                System.err.println("Authentication with change key failed");
                return false;
            }
        }

        fileSettings02.sdmSettings = sdmSettings;
        // After this, read/write is key 2 and change is key 0, which is why the next write
        // authenticates with key 2 and then with key 0.
        fileSettings02.readWritePerm = 0x2;
        fileSettings02.changePerm = 0x0;
        fileSettings02.readPerm = 0x2;
        fileSettings02.writePerm = 0x2;
        // Applied last, after the template and data are in place, so SDM is turned on over the
        // finished file contents.
        ChangeFileSettings.run(dnaC, Ntag424.NDEF_FILE_NUMBER, fileSettings02);
        System.out.println("File 02h Change File Settings SUCCESS");

        return true;
    }

    /**
     * Builds URL with CMAC and encryption placeholders.
     */
    private String buildUrlWithPlaceholders(String url) {
        StringBuilder urlBuilder = new StringBuilder(url);

        // "...?id=5" becomes "...?id=5&picc={PICC}&enc={FILE}&cmac={MAC}", while a URL without "?"
        // gets "?" before the placeholders.
        boolean hasParams = url.contains("?");

        if (!hasParams) {
            urlBuilder.append("?");
        } else {
            urlBuilder.append("&");
        }

        urlBuilder.append("picc={PICC}&enc={FILE}&cmac={MAC}");

        return urlBuilder.toString();
    }

    /**
     * Calculates encrypted data length, rounded to multiples of 16.
     */
    private int calculateEncryptedDataLength(String data) {
        // An empty or null string still reserves one 16-byte block.
        if (data == null || data.isEmpty()) {
            return 16;
        }

        int baseLength = data.getBytes(StandardCharsets.UTF_8).length;
        // Rounds up to a multiple of 16: 1 to 16 bytes give 16, 17 bytes give 32, 33 bytes give
        // 48.
        return ((baseLength + 15) / 16) * 16;
    }

}
