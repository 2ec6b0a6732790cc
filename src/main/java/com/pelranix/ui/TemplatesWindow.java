/*
 * Shows the signed-in user's templates in a five-column Swing table and offers View, Edit, Tags
 * and Delete actions for each row, backed by a REST API reached through NetworkManager. The
 * constructor builds the toolbar, table, button row and status bar, then calls loadTemplates.
 * loadTemplates fetches the profile (for the API key) and then the template list on a background
 * thread, parses the list into Template objects held in the templates field, and adds table rows
 * on the event dispatch thread. Row actions look up templates by row index, so the table rows and
 * that list must stay in the same order. The status label, progress bar and toolbar buttons act as
 * a shared busy indicator that both loading and deleting toggle.
 */
package com.pelranix.ui;

import com.pelranix.network.NetworkManager;
import com.pelranix.session.DesktopSessionManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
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
import javax.swing.table.TableCellRenderer;

/**
 * Network calls run on plain worker threads, and every change to Swing state from those threads is
 * posted back with SwingUtilities.invokeLater.
 */
public class TemplatesWindow extends JFrame {
    /**
     * Combined with TEMPLATES_ENDPOINT and an id to form the list, detail and delete URLs, and
     * with "/profile" to form the profile URL.
     */
    private static final String API_BASE_URL = "https://www.keycardhub.example/api";
    private static final String TEMPLATES_ENDPOINT = "/templates";
    
    private JTable templatesTable;
    private DefaultTableModel tableModel;
    private JButton refreshButton;
    private JButton logoutButton;
    private JButton newTemplateButton;
    private JProgressBar progressBar;
    private JLabel statusLabel;
    
    /**
     * Built once from the session token at construction; openTagsWindowWithKeys builds its own
     * instance with the token current at call time instead.
     */
    private final NetworkManager networkManager;
    private final DesktopSessionManager sessionManager = DesktopSessionManager.getInstance();
    /**
     * Stays null until a load thread assigns it, and each load replaces it as a whole; element i
     * corresponds to table row i because rows are added in list order.
     */
    private List<Template> templates;
    /**
     * Written by the load thread from the profile response (empty string if the profile has no
     * apiKey) and passed to every TemplateDetailWindow opened from a row.
     */
    private String apiKey;
    
    public TemplatesWindow() {
        // Initialize network manager with JWT token from DesktopSessionManager
        this.networkManager = new NetworkManager(sessionManager.getToken());
        
        // setupUI must run before loadTemplates, because loadTemplates uses statusLabel,
        // progressBar, refreshButton and tableModel, which are created here.
        setupUI();
        setTitle("KeyCardHub - Templates");
        // Closing the frame ends the JVM; logout uses dispose, which sends no closing event, so
        // the application keeps running and the login window can take over.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setSize(1200, 700);
        setLocationRelativeTo(null); // Center on screen
        
        // Load templates
        loadTemplates();
    }
    
    private void setupUI() {
        // Toolbar goes to the north, the table with its button row fills the centre, and the
        // status bar sits at the south.
        setLayout(new BorderLayout());
        
        // Create toolbar panel
        JPanel toolbarPanel = createToolbarPanel();
        add(toolbarPanel, BorderLayout.NORTH);
        
        // Create content panel
        JPanel contentPanel = new JPanel(new BorderLayout(10, 10));
        // Gives the table and button row a 16-pixel margin on every side.
        contentPanel.setBorder(new EmptyBorder(16, 16, 16, 16));
        
        // Table panel
        JPanel tablePanel = new JPanel(new BorderLayout(0, 10));
        
        JLabel tableHeaderLabel = new JLabel("Your Templates");
        tableHeaderLabel.setFont(new Font(tableHeaderLabel.getFont().getName(), Font.BOLD, 18));
        tablePanel.add(tableHeaderLabel, BorderLayout.NORTH);
        
        // Create table
        createTemplatesTable();
        // createTemplatesTable assigns templatesTable, so it has to run first; otherwise the
        // scroll pane would be built around null.
        JScrollPane scrollPane = new JScrollPane(templatesTable);
        tablePanel.add(scrollPane, BorderLayout.CENTER);
        
        contentPanel.add(tablePanel, BorderLayout.CENTER);
        
        // Button panel
        JPanel buttonPanel = createButtonPanel();
        contentPanel.add(buttonPanel, BorderLayout.SOUTH);
        
        add(contentPanel, BorderLayout.CENTER);
        
        // Status panel
        JPanel statusPanel = createStatusPanel();
        add(statusPanel, BorderLayout.SOUTH);
    }
    
    private JPanel createToolbarPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(new Color(33, 150, 243)); // Primary blue color
        panel.setBorder(new EmptyBorder(8, 16, 8, 16));
        // Only the height of 56 takes effect here: BorderLayout stretches a NORTH component to the
        // frame's full width, and setupUI runs before setSize, so getWidth has no final value yet.
        panel.setPreferredSize(new Dimension(getWidth(), 56));
        
        // Left side - Title
        JLabel titleLabel = new JLabel("KeyCardHub");
        titleLabel.setFont(new Font(titleLabel.getFont().getName(), Font.BOLD, 20));
        titleLabel.setForeground(Color.WHITE);
        panel.add(titleLabel, BorderLayout.WEST);
        
        // Right side - User info and logout
        String userName = sessionManager.getUserFirstName() + " " + sessionManager.getUserLastName();
        
        JPanel rightPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        // Repeats the toolbar colour so the nested FlowLayout panel does not show its default
        // background behind the name and the Logout button.
        rightPanel.setBackground(new Color(33, 150, 243));
        
        JLabel userLabel = new JLabel(userName);
        userLabel.setForeground(Color.WHITE);
        rightPanel.add(userLabel);
        
        logoutButton = new JButton("Logout");
        logoutButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // logout asks for confirmation before doing anything.
                logout();
            }
        });
        rightPanel.add(logoutButton);
        
        panel.add(rightPanel, BorderLayout.EAST);
        
        return panel;
    }
    
    private void createTemplatesTable() {
        // Create table model with columns: Name, URL, Scans, Tags, Actions
        String[] columns = {"Name", "URL", "Scans", "Tags", "Actions"};
        // The model starts with zero rows. Only column 4 is editable, so a click there installs
        // TableButtonEditor and its live buttons, while the other columns stay read-only.
        tableModel = new DefaultTableModel(columns, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                // Only the Actions column should be editable
                return column == 4;
            }
        };
        
        // Create table
        templatesTable = new JTable(tableModel);
        templatesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // 60 pixels leaves room for the 30-pixel action buttons plus the 5-pixel top and bottom
        // padding of the button panels.
        templatesTable.setRowHeight(60);
        // Keeping columns fixed means view column 4 is always the Actions column, which the
        // hard-coded index 4 in the mouse listener, isCellEditable and the renderer assignments
        // rely on.
        templatesTable.getTableHeader().setReorderingAllowed(false);
        templatesTable.getTableHeader().setFont(new Font(templatesTable.getFont().getName(), Font.BOLD, 14));
        templatesTable.setFont(new Font(templatesTable.getFont().getName(), Font.PLAIN, 14));
        
        // Set selection colors - use a much darker blue
        Color selectionBg = new Color(30, 0, 140);  // Very dark blue
        Color selectionFg = Color.WHITE;
        // These two colours are also read back through table.getSelectionBackground and
        // getSelectionForeground by the button renderer and editor, so selected rows match across
        // columns.
        templatesTable.setSelectionBackground(selectionBg);
        templatesTable.setSelectionForeground(selectionFg);
        
        // Add click listener for actions
        templatesTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // rowAtPoint returns -1 for a click below the last row, which the bounds check
                // below rejects.
                int row = templatesTable.rowAtPoint(e.getPoint());
                int col = templatesTable.columnAtPoint(e.getPoint());
                
                // Check if Actions cell was clicked
                if (col == 4 && row >= 0 && row < templates.size()) {
                    // Indexing the list by the clicked row relies on row i having been built from
                    // templates.get(i).
                    Template template = templates.get(row);
                    
                    // Get the cell rect for the actions cell
                    Rectangle cellRect = templatesTable.getCellRect(row, col, false);
                    
                    // Calculate relative click position within the cell
                    int xInCell = e.getX() - cellRect.x;
                    
                    // Define button widths for detection
                    int buttonWidth = 80;
                    int buttonSpacing = 5;
                    int firstButtonPosition = 5; // Initial padding
                    
                    // Determine which button was clicked based on x position
                    if (xInCell >= firstButtonPosition && xInCell < firstButtonPosition + buttonWidth) {
                        // First button - View
                        TemplateDetailWindow detailWindow = new TemplateDetailWindow(template.id, false, apiKey);
                        detailWindow.setVisible(true);
                    } 
                    else if (xInCell >= firstButtonPosition + buttonWidth + buttonSpacing && 
                            xInCell < firstButtonPosition + 2 * buttonWidth + buttonSpacing) {
                        // Second button - Edit 
                        TemplateDetailWindow detailWindow = new TemplateDetailWindow(template.id, true, apiKey);
                        detailWindow.setVisible(true);
                    } 
                    else if (xInCell >= firstButtonPosition + 2 * buttonWidth + 2 * buttonSpacing && 
                            xInCell < firstButtonPosition + 3 * buttonWidth + 2 * buttonSpacing) {
                        // Third button - Tags
                        openTagsWindowWithKeys(template);
                    } 
                    else if (xInCell >= firstButtonPosition + 3 * buttonWidth + 3 * buttonSpacing && 
                            xInCell < firstButtonPosition + 4 * buttonWidth + 3 * buttonSpacing) {
                        // Fourth button - Delete (handleDeleteTemplate asks for confirmation)
                        handleDeleteTemplate(template.id, template.name);
                    }
                }
            }
        });
        
        // Set column widths
        templatesTable.getColumnModel().getColumn(0).setPreferredWidth(200); // Name
        templatesTable.getColumnModel().getColumn(1).setPreferredWidth(400); // URL
        templatesTable.getColumnModel().getColumn(2).setPreferredWidth(100); // Scans
        templatesTable.getColumnModel().getColumn(3).setPreferredWidth(100); // Tags
        templatesTable.getColumnModel().getColumn(4).setPreferredWidth(400); // Actions (wider for multiple buttons)
        
        // Name column renderer with bold font and padding
        templatesTable.getColumnModel().getColumn(0).setCellRenderer(new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, 
                    boolean isSelected, boolean hasFocus, int row, int column) {
                
                // DefaultTableCellRenderer returns itself and resets its text, colours and border
                // on every call, so the customisations below must come after super and are
                // reapplied for each cell.
                Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                
                // The check always holds here, because DefaultTableCellRenderer is a JLabel and
                // super returns that renderer.
                if (c instanceof JLabel) {
                    ((JLabel) c).setFont(new Font(getFont().getName(), Font.BOLD, 14));
                    ((JLabel) c).setBorder(new EmptyBorder(8, 12, 0, 0));
                }
                
                return c;
            }
        });
        
        // URL column renderer
        templatesTable.getColumnModel().getColumn(1).setCellRenderer(new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, 
                    boolean isSelected, boolean hasFocus, int row, int column) {
                
                Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                
                if (c instanceof JLabel) {
                    ((JLabel) c).setBorder(new EmptyBorder(8, 12, 0, 0));
                    ((JLabel) c).setForeground(new Color(33, 150, 243));
                }
                
                return c;
            }
        });
        
        // Center align the Scans column
        templatesTable.getColumnModel().getColumn(2).setCellRenderer(new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, 
                    boolean isSelected, boolean hasFocus, int row, int column) {
                
                Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                
                if (c instanceof JLabel) {
                    ((JLabel) c).setBorder(new EmptyBorder(8, 12, 0, 0));
                    ((JLabel) c).setHorizontalAlignment(SwingConstants.CENTER);
                }
                
                return c;
            }
        });
        
        // Center align the Tags column
        templatesTable.getColumnModel().getColumn(3).setCellRenderer(new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, 
                    boolean isSelected, boolean hasFocus, int row, int column) {
                
                Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                
                if (c instanceof JLabel) {
                    ((JLabel) c).setBorder(new EmptyBorder(8, 12, 0, 0));
                    ((JLabel) c).setHorizontalAlignment(SwingConstants.CENTER);
                }
                
                return c;
            }
        });
        
        // Custom renderer and editor for the action buttons
        templatesTable.getColumnModel().getColumn(4).setCellRenderer(new TableButtonRenderer());
        templatesTable.getColumnModel().getColumn(4).setCellEditor(new TableButtonEditor());
        
        // Set a default renderer for all other cells to override the selection color behavior
        templatesTable.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, 
                    boolean hasFocus, int row, int column) {
                
                Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                
                // Set selected row background color
                if (isSelected) {
                    c.setBackground(selectionBg);
                    c.setForeground(selectionFg);
                } else {
                    // For non-selected cells, use alternate row colors
                    c.setBackground(row % 2 == 0 ? Color.WHITE : new Color(245, 245, 245));
                    c.setForeground(Color.BLACK);
                }
                
                return c;
            }
        });
    }
    
    // Custom renderer for the buttons
    private class TableButtonRenderer implements TableCellRenderer {
        /**
         * A fresh panel and four new buttons are built on every paint call; they only serve as a
         * stamp for painting and never hold listeners.
         */
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, 
                boolean isSelected, boolean hasFocus, int row, int column) {
            
            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
            panel.setBorder(new EmptyBorder(5, 0, 5, 0));
            // The 400-pixel width matches the preferred width of the Actions column.
            panel.setPreferredSize(new Dimension(400, 40));
            
            // Set background based on selection and row
            if (isSelected) {
                panel.setBackground(table.getSelectionBackground());
                panel.setForeground(table.getSelectionForeground());
            } else {
                panel.setBackground(row % 2 == 0 ? Color.WHITE : new Color(245, 245, 245));
                panel.setForeground(Color.BLACK);
            }
            
            // View button
            JButton viewButton = new JButton("View");
            viewButton.setFont(new Font(viewButton.getFont().getName(), Font.PLAIN, 12));
            viewButton.setPreferredSize(new Dimension(80, 30));
            viewButton.setMaximumSize(new Dimension(80, 30));
            viewButton.setMinimumSize(new Dimension(80, 30));
            
            // Edit button
            JButton editButton = new JButton("Edit");
            editButton.setFont(new Font(editButton.getFont().getName(), Font.PLAIN, 12));
            editButton.setPreferredSize(new Dimension(80, 30));
            editButton.setMaximumSize(new Dimension(80, 30));
            editButton.setMinimumSize(new Dimension(80, 30));
            
            // Tags button
            JButton tagsButton = new JButton("Tags");
            tagsButton.setFont(new Font(tagsButton.getFont().getName(), Font.PLAIN, 12));
            tagsButton.setPreferredSize(new Dimension(80, 30));
            tagsButton.setMaximumSize(new Dimension(80, 30));
            tagsButton.setMinimumSize(new Dimension(80, 30));
            
            // Delete button
            JButton deleteButton = new JButton("Delete");
            deleteButton.setFont(new Font(deleteButton.getFont().getName(), Font.PLAIN, 12));
            deleteButton.setPreferredSize(new Dimension(80, 30));
            deleteButton.setMaximumSize(new Dimension(80, 30));
            deleteButton.setMinimumSize(new Dimension(80, 30));
            
            // Add some spacing between buttons
            panel.add(Box.createRigidArea(new Dimension(5, 0)));
            panel.add(viewButton);
            panel.add(Box.createRigidArea(new Dimension(5, 0)));
            panel.add(editButton);
            panel.add(Box.createRigidArea(new Dimension(5, 0)));
            panel.add(tagsButton);
            panel.add(Box.createRigidArea(new Dimension(5, 0)));
            panel.add(deleteButton);
            
            return panel;
        }
    }
    
    // Custom editor for the buttons
    private class TableButtonEditor extends DefaultCellEditor {
        /**
         * A single panel and button set serves whichever row is being edited; templateIndex
         * records which row that is.
         */
        private JPanel panel = new JPanel();
        private JButton viewButton;
        private JButton editButton;
        private JButton tagsButton;
        private JButton deleteButton;
        /**
         * Set in getTableCellEditorComponent and read by the button listeners to find the template
         * that was clicked.
         */
        private int templateIndex;
        
        public TableButtonEditor() {
            // DefaultCellEditor needs a component to wrap; this text field is never shown, because
            // getTableCellEditorComponent returns the button panel instead.
            super(new JTextField());
            
            panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
            panel.setBorder(new EmptyBorder(5, 0, 5, 0));
            panel.setPreferredSize(new Dimension(350, 40));
            
            // View button
            viewButton = new JButton("View");
            viewButton.setFont(new Font(viewButton.getFont().getName(), Font.PLAIN, 12));
            viewButton.setPreferredSize(new Dimension(80, 30));
            viewButton.setMaximumSize(new Dimension(80, 30));
            viewButton.setMinimumSize(new Dimension(80, 30));
            viewButton.setForeground(Color.BLACK); // Ensure text is black
            
            viewButton.addActionListener(e -> {
                // Ending the edit first puts the cell back under the renderer before a new window
                // opens. The bounds check guards against the list having been replaced by a reload
                // since editing began.
                fireEditingStopped();
                if (templateIndex >= 0 && templateIndex < templates.size()) {
                    Template template = templates.get(templateIndex);
                    // Same call as the View branch of the mouse listener, reaching the same window
                    // through the editor's live button.
                    TemplateDetailWindow detailWindow = new TemplateDetailWindow(template.id, false, apiKey);
                    detailWindow.setVisible(true);
                }
            });
            
            // Edit button
            editButton = new JButton("Edit");
            editButton.setFont(new Font(editButton.getFont().getName(), Font.PLAIN, 12));
            editButton.setPreferredSize(new Dimension(80, 30));
            editButton.setMaximumSize(new Dimension(80, 30));
            editButton.setMinimumSize(new Dimension(80, 30));
            editButton.setForeground(Color.BLACK); // Ensure text is black
            
            editButton.addActionListener(e -> {
                // Same pattern as View, with true passed to TemplateDetailWindow.
                fireEditingStopped();
                if (templateIndex >= 0 && templateIndex < templates.size()) {
                    Template template = templates.get(templateIndex);
                    TemplateDetailWindow detailWindow = new TemplateDetailWindow(template.id, true, apiKey);
                    detailWindow.setVisible(true);
                }
            });
            
            // Tags button
            tagsButton = new JButton("Tags");
            tagsButton.setFont(new Font(tagsButton.getFont().getName(), Font.PLAIN, 12));
            tagsButton.setPreferredSize(new Dimension(80, 30));
            tagsButton.setMaximumSize(new Dimension(80, 30));
            tagsButton.setMinimumSize(new Dimension(80, 30));
            // Tags and Delete get their colours only here; getTableCellEditorComponent adjusts
            // only the View and Edit text colour, so these two keep white text on their own
            // backgrounds.
            tagsButton.setBackground(new Color(63, 81, 181)); // Primary color
            tagsButton.setForeground(Color.WHITE);
            
            tagsButton.addActionListener(e -> {
                // As for View, the edit is stopped and the index range-checked before the list is
                // read.
                fireEditingStopped();
                if (templateIndex >= 0 && templateIndex < templates.size()) {
                    Template template = templates.get(templateIndex);
                    openTagsWindowWithKeys(template);
                }
            });
            
            // Delete button
            deleteButton = new JButton("Delete");
            deleteButton.setFont(new Font(deleteButton.getFont().getName(), Font.PLAIN, 12));
            deleteButton.setPreferredSize(new Dimension(80, 30));
            deleteButton.setMaximumSize(new Dimension(80, 30));
            deleteButton.setMinimumSize(new Dimension(80, 30));
            deleteButton.setBackground(new Color(244, 67, 54)); // Red color
            deleteButton.setForeground(Color.WHITE);
            
            deleteButton.addActionListener(e -> {
                // The confirmation dialog that handleDeleteTemplate shows opens after editing has
                // already stopped.
                fireEditingStopped();
                if (templateIndex >= 0 && templateIndex < templates.size()) {
                    Template template = templates.get(templateIndex);
                    handleDeleteTemplate(template.id, template.name);
                }
            });
            
            // Add some spacing between buttons
            panel.add(Box.createRigidArea(new Dimension(5, 0)));
            panel.add(viewButton);
            panel.add(Box.createRigidArea(new Dimension(5, 0)));
            panel.add(editButton);
            panel.add(Box.createRigidArea(new Dimension(5, 0)));
            panel.add(tagsButton);
            panel.add(Box.createRigidArea(new Dimension(5, 0)));
            panel.add(deleteButton);
        }
        
        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, 
                boolean isSelected, int row, int column) {
            // No row sorter is installed, so the view row equals the model row and the index into
            // templates.
            templateIndex = row;
            
            // Set background and foreground based on selection
            panel.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
            panel.setForeground(isSelected ? table.getSelectionForeground() : Color.BLACK);
            
            // Ensure text is visible by setting foreground explicitly
            viewButton.setForeground(isSelected ? table.getSelectionForeground() : Color.BLACK);
            editButton.setForeground(isSelected ? table.getSelectionForeground() : Color.BLACK);
            
            return panel;
        }
        
        @Override
        public Object getCellEditorValue() {
            // When editing stops, JTable writes this value back into column 4, which keeps the
            // Actions cell holding an empty string.
            return "";
        }
    }
    
    private void handleDeleteTemplate(int templateId, String templateName) {
        // Show confirmation dialog
        int confirm = JOptionPane.showConfirmDialog(this,
            "Are you sure you want to delete the template \"" + templateName + "\"?\n" +
            "This action cannot be undone.",
            "Confirm Delete Template", 
            JOptionPane.YES_NO_OPTION,
            JOptionPane.WARNING_MESSAGE);
            
        // Only an explicit Yes proceeds; No or closing the dialog leaves everything untouched.
        if (confirm == JOptionPane.YES_OPTION) {
            // Update UI to show we're working
            statusLabel.setText("Deleting template...");
            progressBar.setVisible(true);
            // Refresh and New Template stay disabled until the reload after a successful delete,
            // or the error handler, enables them again.
            refreshButton.setEnabled(false);
            newTemplateButton.setEnabled(false);
            
            // The DELETE call blocks, so it runs off the event dispatch thread, and results come
            // back through invokeLater.
            new Thread(() -> {
                try {
                    // Send DELETE request to API
                    networkManager.delete(API_BASE_URL + TEMPLATES_ENDPOINT + "/" + templateId);
                    
                    SwingUtilities.invokeLater(() -> {
                        JOptionPane.showMessageDialog(this,
                            "Template deleted successfully.",
                            "Template Deleted",
                            JOptionPane.INFORMATION_MESSAGE);
                        
                        // Refresh template list
                        loadTemplates();
                    });
                } catch (Exception e) {
                    SwingUtilities.invokeLater(() -> {
                        // The failure path restores the status bar and buttons itself, since no
                        // reload follows.
                        statusLabel.setText("Error: " + e.getMessage());
                        progressBar.setVisible(false);
                        refreshButton.setEnabled(true);
                        newTemplateButton.setEnabled(true);
                        
                        JOptionPane.showMessageDialog(this,
                            "Failed to delete template: " + e.getMessage(),
                            "Error",
                            JOptionPane.ERROR_MESSAGE);
                    });
                    // Runs on the worker thread, possibly before the posted error dialog appears.
                    e.printStackTrace();
                }
            }).start();
        }
    }
    
    private JPanel createButtonPanel() {
        // Right-aligned, so Refresh sits to the left of New Template in the order they are added.
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        panel.setBorder(new EmptyBorder(16, 0, 0, 0));
        
        // New Template button with green styling
        newTemplateButton = new JButton("New Template");
        newTemplateButton.setBackground(new Color(76, 175, 80));
        newTemplateButton.setForeground(Color.WHITE);
        // Opaque with no painted border, so the green background is filled in rather than left to
        // the look and feel.
        newTemplateButton.setOpaque(true);  // Make the button opaque
        newTemplateButton.setBorderPainted(false);  // Remove the border
        newTemplateButton.setFont(new Font(newTemplateButton.getFont().getName(), Font.BOLD, 14));
        newTemplateButton.setFocusPainted(false);  // Remove the focus outline
        
        newTemplateButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Passes this window to the new window as its reference.
                NewTemplateWindow newTemplateWindow = new NewTemplateWindow(TemplatesWindow.this);
                newTemplateWindow.setVisible(true);
            }
        });
        
        // Refresh button
        refreshButton = new JButton("Refresh");
        refreshButton.setFont(new Font(refreshButton.getFont().getName(), Font.PLAIN, 14));
        refreshButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                loadTemplates();
            }
        });
        
        panel.add(refreshButton);
        panel.add(newTemplateButton);
        
        return panel;
    }
    
    private JPanel createStatusPanel() {
        JPanel panel = new JPanel(new BorderLayout(10, 0));
        panel.setBorder(new EmptyBorder(8, 16, 8, 16));
        panel.setBackground(new Color(245, 245, 245));
        
        statusLabel = new JLabel("Ready");
        panel.add(statusLabel, BorderLayout.WEST);
        
        progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);
        // Indeterminate and hidden until a load or delete shows it; every path that shows it hides
        // it again when its thread finishes.
        progressBar.setVisible(false);
        progressBar.setPreferredSize(new Dimension(200, 20));
        
        panel.add(progressBar, BorderLayout.EAST);
        
        return panel;
    }
    
    private void loadTemplates() {
        // Update UI to show we're loading
        statusLabel.setText("Loading templates...");
        progressBar.setVisible(true);
        refreshButton.setEnabled(false);
        
        // Clear table
        tableModel.setRowCount(0);
        
        // Load templates in background thread
        new Thread(() -> {
            // Two requests run in sequence, the profile first and then the list; if either throws,
            // the catch below handles it and no rows are added.
            try {
                // Get user profile first to retrieve the API key
                String profileResponse = networkManager.get(API_BASE_URL + "/profile");
                JsonReader profileReader = Json.createReader(new StringReader(profileResponse));
                // readObject throws if the profile response is not a JSON object, which ends the
                // load through the catch block.
                JsonObject profileObj = profileReader.readObject();
                // Extract API key from response
                apiKey = profileObj.getString("apiKey", "");
                
                // Now load templates
                String response = networkManager.get(API_BASE_URL + TEMPLATES_ENDPOINT);
                // Writes the raw list response to standard output.
                System.out.println("Template API Response: " + response);
                
                // Parse templates
                templates = parseTemplatesResponse(response);
                
                // The list is assigned on the worker thread before this runnable is posted, so the
                // event dispatch thread sees the new list. parseTemplatesResponse catches its own
                // errors, so malformed list JSON still arrives here, for example as "Loaded 0
                // templates".
                SwingUtilities.invokeLater(() -> {
                    // Populate table
                    for (Template template : templates) {
                        // The tag count is shown as text, while the scan count goes in as a boxed
                        // Integer.
                        String tagsText = "" + template.tagCount;
                        // Rows are appended in list order, keeping row i matched to
                        // templates.get(i) for the click handlers.
                        tableModel.addRow(new Object[] {
                            template.name,
                            template.url,
                            template.tagsScanCount,
                            tagsText,
                            "" // This will be replaced by the custom renderer
                        });
                    }
                    
                    // For example, a list of three templates reads "Loaded 3 templates".
                    statusLabel.setText("Loaded " + templates.size() + " templates");
                    progressBar.setVisible(false);
                    refreshButton.setEnabled(true);
                    newTemplateButton.setEnabled(true);
                });
            } catch (Exception e) {
                // The table stays empty after a failure, because its rows were cleared before the
                // request.
                SwingUtilities.invokeLater(() -> {
                    statusLabel.setText("Error: " + e.getMessage());
                    progressBar.setVisible(false);
                    refreshButton.setEnabled(true);
                    newTemplateButton.setEnabled(true);
                    
                    JOptionPane.showMessageDialog(this,
                        "Failed to load templates: " + e.getMessage(),
                        "Error",
                        JOptionPane.ERROR_MESSAGE);
                });
                e.printStackTrace();
            }
        }).start();
    }
    
    private List<Template> parseTemplatesResponse(String jsonResponse) {
        // This local list shadows the field; the caller assigns the returned list to the field.
        List<Template> templates = new ArrayList<>();
        try {
            // Accepts either a bare array at the root or an object with a "templates" array; an
            // object without that key yields an empty list.
            JsonReader reader = Json.createReader(new StringReader(jsonResponse));
            
            // Check the type of response - might be an array directly at the root
            if (jsonResponse.trim().startsWith("[")) {
                // Direct array
                JsonArray templatesArray = reader.readArray();
                
                // Each element becomes one Template in response order, which later becomes the
                // table row order.
                for (int i = 0; i < templatesArray.size(); i++) {
                    // If an element is not an object this throws, and the catch below keeps the
                    // templates parsed before it.
                    JsonObject templateObj = templatesArray.getJsonObject(i);
                    
                    // getInt and getString return the given default when a key is missing or holds
                    // a different JSON type, so absent numbers become 0 and absent strings become
                    // "".
                    int id = templateObj.getInt("id", 0);
                    int userId = templateObj.getInt("userId", 0);
                    String uuid = templateObj.getString("uuid", "");
                    String name = templateObj.getString("name", "");
                    String url = templateObj.getString("url", "");
                    int scanLimit = templateObj.getInt("scanLimit", 0);
                    int status = templateObj.getInt("status", 0);
                    int tagsScanCount = templateObj.getInt("tagsScanCount", 0);
                    int tagCount = templateObj.getInt("tagCount", 0);
                    int validationCount = templateObj.getInt("validationCount", 0);
                    // Flags are numeric: 1 gives true, while 0, 2 or a missing key give false. A
                    // JSON true is not a number, so getInt returns the default 0 and the flag is
                    // false.
                    boolean useRandomUid = templateObj.getInt("useRandomUid", 0) == 1;
                    boolean enableTagTamper = templateObj.getInt("enableTagTamper", 0) == 1;
                    boolean enableLrpAuth = templateObj.getInt("enableLrpAuth", 0) == 1;
                    String created = templateObj.getString("created", "");
                    
                    Template template = new Template(
                        id, userId, uuid, name, url, scanLimit, status,
                        tagsScanCount, tagCount, validationCount, useRandomUid, 
                        enableTagTamper, enableLrpAuth, created
                    );
                    
                    templates.add(template);
                }
            } else {
                // Object with templates array
                JsonObject jsonObject = reader.readObject();
                
                // Check if there's a templates array
                if (jsonObject.containsKey("templates")) {
                    // Throws if "templates" holds something other than an array; the catch below
                    // then returns an empty list.
                    JsonArray templatesArray = jsonObject.getJsonArray("templates");
                    
                    // The field mapping repeats the array branch; a change to one branch must be
                    // made in the other too.
                    for (int i = 0; i < templatesArray.size(); i++) {
                        JsonObject templateObj = templatesArray.getJsonObject(i);
                        
                        int id = templateObj.getInt("id", 0);
                        int userId = templateObj.getInt("userId", 0);
                        String uuid = templateObj.getString("uuid", "");
                        String name = templateObj.getString("name", "");
                        String url = templateObj.getString("url", "");
                        int scanLimit = templateObj.getInt("scanLimit", 0);
                        int status = templateObj.getInt("status", 0);
                        int tagsScanCount = templateObj.getInt("tagsScanCount", 0);
                        int tagCount = templateObj.getInt("tagCount", 0);
                        int validationCount = templateObj.getInt("validationCount", 0);
                        boolean useRandomUid = templateObj.getInt("useRandomUid", 0) == 1;
                        boolean enableTagTamper = templateObj.getInt("enableTagTamper", 0) == 1;
                        boolean enableLrpAuth = templateObj.getInt("enableLrpAuth", 0) == 1;
                        String created = templateObj.getString("created", "");
                        
                        Template template = new Template(
                            id, userId, uuid, name, url, scanLimit, status,
                            tagsScanCount, tagCount, validationCount, useRandomUid, 
                            enableTagTamper, enableLrpAuth, created
                        );
                        
                        templates.add(template);
                    }
                }
            }
        } catch (Exception e) {
            // Errors are only logged; the caller still gets a list and treats the load as
            // successful.
            System.err.println("Error parsing templates: " + e.getMessage());
            e.printStackTrace();
        }
        
        // Never null; on failure the list holds whatever was parsed before the error.
        return templates;
    }
    
    private void logout() {
        // Nothing happens unless the user answers Yes.
        int option = JOptionPane.showConfirmDialog(this,
            "Are you sure you want to logout?",
            "Confirm Logout",
            JOptionPane.YES_NO_OPTION);
        
        if (option == JOptionPane.YES_OPTION) {
            new Thread(() -> {
                try {
                    // Runs off the event dispatch thread; if it throws, this window stays open and
                    // shows the error instead.
                    sessionManager.logout();
                    
                    SwingUtilities.invokeLater(() -> {
                        // Return to login window
                        dispose();
                        // The new login window is shown after this frame is disposed; dispose does
                        // not end the JVM despite EXIT_ON_CLOSE.
                        new LoginWindow().setVisible(true);
                    });
                } catch (Exception e) {
                    SwingUtilities.invokeLater(() -> 
                        JOptionPane.showMessageDialog(this,
                            "Error during logout: " + e.getMessage(),
                            "Logout Error",
                            JOptionPane.ERROR_MESSAGE));
                }
            }).start();
        }
    }
    
    /**
     * Public method to refresh templates from other windows
     */
    public void refreshTemplates() {
        // Reload templates in background
        loadTemplates();
    }
    
    /**
     * Opens the TagsWindow for a specific template, ensuring keys are loaded
     * 
     * @param template The template to show tags for
     */
    private void openTagsWindowWithKeys(Template template) {
        // Show loading dialog
        JDialog loadingDialog = new JDialog(this, "Loading", true);
        // The dialog is modal, so showing it at the end of this method blocks the caller until one
        // of the worker's callbacks disposes it.
        loadingDialog.setLayout(new BorderLayout());
        
        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBorder(new EmptyBorder(20, 20, 20, 20));
        
        JLabel loadingLabel = new JLabel("Loading template details...");
        // This local progress bar belongs to the loading dialog and shadows the window's
        // status-bar field.
        JProgressBar progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);
        
        panel.add(loadingLabel, BorderLayout.CENTER);
        panel.add(progressBar, BorderLayout.SOUTH);
        loadingDialog.add(panel);
        
        loadingDialog.setSize(300, 150);
        loadingDialog.setLocationRelativeTo(this);
        
        // Start background thread to fetch keys
        new Thread(() -> {
            // Uses a new NetworkManager built from the session's current token rather than the one
            // created with this window.
            try {
                // Create a NetworkManager instance
                NetworkManager networkManager = new NetworkManager(
                    DesktopSessionManager.getInstance().getToken());
                
                // Get template details from the server to ensure we have keys
                String response = networkManager.get(API_BASE_URL + TEMPLATES_ENDPOINT + "/" + template.id);
                // Fetches the single template by id, because the list response is not relied on
                // for keys.
                JsonReader jsonReader = Json.createReader(new StringReader(response));
                JsonObject templateObj = jsonReader.readObject();
                
                // Extract key values
                String key1 = templateObj.getString("key1", "");
                // Each key defaults to an empty string when absent from the detail response.
                String key2 = templateObj.getString("key2", "");
                String key3 = templateObj.getString("key3", "");
                String key4 = templateObj.getString("key4", "");
                String key5 = templateObj.getString("key5", "");
                String masterKey = templateObj.getString("masterKey", "");
                String systemAppKey = templateObj.getString("systemAppKey", "");
                
                // Get other template properties
                boolean useRandomUid = templateObj.getInt("useRandomUid", 0) == 1;
                // Same numeric flag rule as the list parser: only the value 1 gives true.
                boolean enableTagTamper = templateObj.getInt("enableTagTamper", 0) == 1;
                boolean enableLrpAuth = templateObj.getInt("enableLrpAuth", 0) == 1;
                int scanLimit = templateObj.getInt("scanLimit", 0);
                
                // The dialog is closed first, which ends the modal wait, and then the tags window
                // opens. Name and URL come from the list entry, while flags, scan limit and keys
                // come from the fresh detail response.
                SwingUtilities.invokeLater(() -> {
                    loadingDialog.dispose();
                    
                    // Open tags window with key values
                    TagsWindow tagsWindow = new TagsWindow(
                        template.id, 
                        template.name, 
                        template.url,
                        useRandomUid, 
                        enableTagTamper, 
                        enableLrpAuth, 
                        scanLimit,
                        key1, key2, key3, key4, key5, 
                        masterKey, systemAppKey);
                    tagsWindow.setVisible(true);
                });
                
            } catch (Exception e) {
                // On failure only the dialog is closed; no tags window is opened.
                SwingUtilities.invokeLater(() -> {
                    loadingDialog.dispose();
                    JOptionPane.showMessageDialog(this,
                        "Failed to load template details: " + e.getMessage(),
                        "Error",
                        JOptionPane.ERROR_MESSAGE);
                    e.printStackTrace();
                });
            }
        }).start();
        
        // The worker is started before this call because setVisible blocks on a modal dialog; the
        // posted dispose runs inside the dialog's own event loop.
        loadingDialog.setVisible(true);
    }
    
    /**
     * One instance per template element in the list response, with public fields filled only
     * through the constructor.
     */
    private static class Template {
        public int id;
        public int userId;
        public String uuid;
        public String name;
        public String url;
        public int scanLimit;
        public int status;
        public int tagsScanCount;
        public int tagCount;
        public int validationCount;
        public boolean useRandomUid;
        public boolean enableTagTamper;
        public boolean enableLrpAuth;
        public String created;
        
        /**
         * All 14 arguments are positional, and both parser branches pass them in this order;
         * swapping two of the same type, such as tagCount and tagsScanCount, would still compile.
         */
        public Template(int id, int userId, String uuid, String name, 
                        String url, int scanLimit,
                        int status, int tagsScanCount, int tagCount, int validationCount,
                        boolean useRandomUid, boolean enableTagTamper, boolean enableLrpAuth,
                        String created) {
            this.id = id;
            this.userId = userId;
            this.uuid = uuid;
            this.name = name;
            this.url = url;
            this.scanLimit = scanLimit;
            this.status = status;
            this.tagsScanCount = tagsScanCount;
            this.tagCount = tagCount;
            this.validationCount = validationCount;
            this.useRandomUid = useRandomUid;
            this.enableTagTamper = enableTagTamper;
            this.enableLrpAuth = enableLrpAuth;
            this.created = created;
        }
    }
}
