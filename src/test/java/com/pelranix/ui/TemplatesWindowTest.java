/*
 * Tests the templates list and the windows it opens: loading and refreshing rows, the new-template
 * form's checks, viewing, editing, deleting, backend refusals, and the tags window's list actions.
 * Buttons inside the Actions cell are hit by x offset through press, and most results are
 * confirmed against the backend's own data.
 */
package com.pelranix.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.util.List;

import javax.json.Json;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

import standin.BackendStandIn;

class TemplatesWindowTest extends UiTest {
    /** x offsets of the View, Edit, Tags and Delete buttons in the Actions cell. */
    private static final int VIEW = 45, EDIT = 130, TAGS = 215, DELETE = 300;

    @Test
    void listsTheTemplatesWithScansAndTagsAndRefreshes() throws Exception {
        login();
        int shop = createTemplate("Shop", false, true, true);
        createTemplate("Door", true, false, false);
        api().post(API + "/templates/" + shop + "/tags", "{\"uid\":\"04A1B2C3D4E5F6\",\"message\":\"hi\"}");
        // Set directly on the backend's tag, since no request here records a scan.
        backend.templates.getFirst().tags.getFirst().scanCount = 7;
        JTable table = openList(2);
        // Scans come back as a number and the tag count as text, so the lists must hold exactly 7
        // and "1".
        assertEquals(List.of("Shop", "https://shop.example/p", 7, "1"), row(table, 0));
        assertEquals(List.of("Door", "https://shop.example/p", 0, "0"), row(table, 1));

        createTemplate("Gate", false, false, false);
        // Gate is created after the list loaded, and Refresh must pick it up.
        click("Refresh");
        waitFor("three rows", () -> table.getRowCount() == 3);
    }

    @Test
    void newTemplateValidatesItsFormAndSendsUnlimitedAsZero() throws Exception {
        login();
        JTable table = openList(0);
        click("New Template");
        List<JTextComponent> fields = fields(window(NewTemplateWindow.class));
        click("Create Template");
        assertEquals("Please enter a template name", answer("OK"));
        type(fields.get(0), "Shop");
        click("Create Template");
        assertEquals("Please enter a URL", answer("OK"));
        type(fields.get(1), "https://shop.example/p");
        // Emptying the scan limit reaches the third check; the checks run in the order name, URL,
        // scan limit.
        type(fields.get(2), "");
        click("Create Template");
        assertEquals("Please enter a scan limit or select Unlimited", answer("OK"));
        // A negative limit gets the same message as text that isn't a number.
        type(fields.get(2), "-1");
        click("Create Template");
        assertEquals("Scan limit must be a valid number", answer("OK"));
        type(fields.get(2), "ten");
        click("Create Template");
        assertEquals("Scan limit must be a valid number", answer("OK"));
        click("Unlimited");
        // Ticking Unlimited empties the field, and the template is then sent with a scan limit of
        // 0.
        waitFor("the limit cleared", () -> fields.get(2).getText().isEmpty());
        click("Create Template");
        assertEquals("Template created successfully!", answer("OK"));
        waitFor("the new template listed", () -> table.getRowCount() == 1);
        BackendStandIn.Template created = backend.templates.getFirst();
        assertEquals(0, created.scanLimit);
        // With no options touched, the new template has tamper and LRP on and random UID off.
        assertTrue(created.enableTagTamper && created.enableLrpAuth && !created.useRandomUid);
    }

    @Test
    void viewShowsTheTemplateItsValidationUrlAndItsTags() throws Exception {
        login();
        int id = createTemplate("Shop", true, false, true);
        api().post(API + "/templates/" + id + "/tags", "{\"uid\":\"04A1B2C3D4E5F6\",\"message\":\"hi\"}");
        // Set directly on the backend so that the detail window can show a non-zero count.
        backend.templates.getFirst().validationCount = 3;
        press(openList(1), 0, 4, VIEW);
        TemplateDetailWindow view = window(TemplateDetailWindow.class);
        find(JLabel.class, "Template details loaded");
        List<JTextComponent> fields = fields(view);
        assertEquals("Shop", fields.get(0).getText());
        assertEquals("5", fields.get(2).getText());
        // Opened through View, the form is read-only.
        assertFalse(fields.get(0).isEditable());
        String apiKey = backend.accounts.getFirst().apiKey;
        // The validation URL joins the account's API key and the template's uuid.
        String url = "https://www.nfcverify.example/api/validate/" + apiKey + "/" + backend.templates.getFirst().uuid;
        find(JLabel.class, url);
        // Rows 6 and 7 of the value column hold the tag count and the validation count.
        assertEquals(List.of("1", "3"), onEdt(() -> List.of(label(view, 6), label(view, 7))));
        click("Copy");
        assertEquals("Validation URL copied to clipboard!", answer("OK"));
        // The clipboard must hold exactly the URL shown.
        assertEquals(url, Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
        click("View/Edit Tags");
        window(TagsWindow.class);
        find(JLabel.class, "Tags for Template: Shop");
    }

    @Test
    void editSavesEveryFieldUntilTheTemplateHasTags() throws Exception {
        login();
        int id = createTemplate("Shop", false, false, false);
        press(openList(1), 0, 4, EDIT);
        List<JTextComponent> fields = fields(window(TemplateDetailWindow.class));
        find(JLabel.class, "Template details loaded");
        type(fields.get(0), "Shop 2");
        type(fields.get(1), "https://shop.example/q");
        type(fields.get(2), "9");
        click("Save");
        assertEquals("Template updated successfully", answer("OK"));
        BackendStandIn.Template template = backend.templates.getFirst();
        // All three fields reach the backend, the limit as the number 9.
        assertEquals(List.of("Shop 2", "https://shop.example/q", 9), List.of(template.name, template.url, template.scanLimit));

        api().post(API + "/templates/" + id + "/tags", "{\"uid\":\"04A1B2C3D4E5F6\",\"message\":\"hi\"}");
        // With a tag now on the server, the edit form locks every field but the name.
        show(() -> new TemplateDetailWindow(id, true, ""));
        find(JLabel.class, "Only the template name can be edited because tags are already associated.");
        List<JTextComponent> locked = fields(window(TemplateDetailWindow.class));
        assertFalse(locked.get(1).isEditable());
        type(locked.get(0), "Shop 3");
        // Typing into the locked URL field must not change the URL that is saved.
        type(locked.get(1), "https://elsewhere.example");
        click("Save");
        assertEquals("Template updated successfully", answer("OK"));
        assertEquals(List.of("Shop 3", "https://shop.example/q"), List.of(template.name, template.url));
    }

    @Test
    void deleteConfirmsOnceAndReloadsTheList() throws Exception {
        login();
        createTemplate("Shop", false, false, false);
        JTable table = openList(1);
        press(table, 0, 4, DELETE);
        assertTrue(answer("Yes").startsWith("Are you sure you want to delete the template \"Shop\"?"));
        assertEquals("Template deleted successfully.", answer("OK"));
        waitFor("an empty list", () -> table.getRowCount() == 0);
        assertTrue(backend.templates.isEmpty());
        // Waits for New Template to accept clicks again once the delete and the reload are done.
        waitFor("New Template enabled again", find(javax.swing.AbstractButton.class, "New Template")::isEnabled);
    }

    @Test
    void requestsTheBackendRefusesShowItsMessage() throws Exception {
        show(() -> new TemplatesWindow());
        // Without a login the request is refused with 401, and the backend's error text reaches
        // the box through NetworkManager.
        assertEquals("Failed to load templates: HTTP 401: Unauthorized", answer("OK"));
        login();
        show(() -> new TemplateDetailWindow(999, false, ""));
        // An unknown id gives 404 with the backend's message.
        assertEquals("Failed to load template details: HTTP 404: Template not found", answer("OK"));
    }

    @Test
    void tagsWindowListsRefreshesAndDeletesTagsOnTheServer() throws Exception {
        login();
        int id = createTemplate("Shop", false, false, false);
        String tags = API + "/templates/" + id + "/tags";
        api().post(tags, Json.createObjectBuilder().add("uid", "04A1B2C3D4E5F6").add("message", "one").build().toString());
        press(openList(1), 0, 4, TAGS);
        window(TagsWindow.class);
        JTable table = find(JTable.class, null);
        waitFor("one tag", () -> table.getRowCount() == 1);
        // A tag never scanned shows 0 scans and "-" in the last column.
        assertEquals(List.of("04A1B2C3D4E5F6", 0, "one", "-"), row(table, 0));

        api().post(tags, Json.createObjectBuilder().add("uid", "04A1B2C3D4E5F7").add("message", "two").build().toString());
        api().post(tags, Json.createObjectBuilder().add("uid", "04A1B2C3D4E5F8").add("message", "three").build().toString());
        click("Refresh");
        waitFor("three tags", () -> table.getRowCount() == 3);
        click("Delete Tag");
        // Delete Tag first asks for a selection.
        assertEquals("Please select a tag to delete.", answer("OK"));
        onEdt(() -> {
            // Rows follow creation order, so row 1 is the tag ending in F7.
            table.setRowSelectionInterval(1, 1);
            return null;
        });
        click("Delete Tag");
        assertTrue(answer("Yes").endsWith("Delete tag (UID: 04A1B2C3D4E5F7)?"));
        assertEquals("Tag deleted successfully.", answer("OK"));
        waitFor("two tags", () -> table.getRowCount() == 2);
        assertEquals(2, backend.templates.getFirst().tags.size());
        click("Delete All Tags");
        answer("Yes");
        assertEquals("All tags deleted successfully.", answer("OK"));
        waitFor("no tags", () -> table.getRowCount() == 0);
        assertTrue(backend.templates.getFirst().tags.isEmpty());
        click("Delete All Tags");
        // With the list empty, Delete All Tags reports that instead of asking for confirmation.
        assertEquals("There are no tags to delete.", answer("OK"));
    }

    private static JTable openList(int rows) throws Exception {
        show(() -> new TemplatesWindow());
        JTable table = find(JTable.class, null);
        // Waiting for the Loaded label ensures the table is filled before it is returned.
        find(JLabel.class, "Loaded " + rows + " templates");
        return table;
    }

    private static List<Object> row(JTable table, int row) throws Exception {
        // Cells are read on the event thread through onEdt.
        return onEdt(() -> List.of(table.getValueAt(row, 0), table.getValueAt(row, 1), table.getValueAt(row, 2), table.getValueAt(row, 3)));
    }

    /** The text of the label in the given row of the detail form's value column. */
    private static String label(TemplateDetailWindow view, int row) {
        // The form is the first child of the content pane's first child, and the casts throw if
        // that layout changes.
        java.awt.Container form = (java.awt.Container) ((java.awt.Container) view.getContentPane().getComponent(0)).getComponent(0);
        java.awt.GridBagLayout layout = (java.awt.GridBagLayout) form.getLayout();
        for (java.awt.Component c : form.getComponents()) {
            // Only the cell in column 1 at the given row counts, and it must be a JLabel; null
            // comes back when no component sits there.
            if (layout.getConstraints(c).gridy == row && layout.getConstraints(c).gridx == 1) {
                return ((JLabel) c).getText();
            }
        }
        return null;
    }
}
