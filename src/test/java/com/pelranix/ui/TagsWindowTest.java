/*
 * Exercises the tags window against the shared READER and the backend: writing tags for LRP,
 * tamper and random-UID templates, finding them, rewriting a message, unsetting, and refusing a
 * tag written for another template. Each test places a tag with READER.place before the action
 * that reads or writes it. assertPrepared then compares the tag's keys, settings and NDEF file
 * with what the template demands.
 */
package com.pelranix.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelranix.Constants;

import eu.taamini.ntag424.card.KeyInfo;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.BackendStandIn;
import standin.TagStandIn;

class TagsWindowTest extends UiTest {
    /**
     * Shared by every test in the class; each test ends by lifting its tag so the next one starts
     * with an empty reader.
     */
    private static final TagStandIn READER = new TagStandIn();

    @AfterEach
    void liftTag() throws Exception {
        READER.lift();
    }

    @Test
    void findsTheReader() throws Exception {
        login();
        BackendStandIn.Template template = backend.templates.get(templateIndex(createTemplate("Shop", false, false, false)));
        // The label listener is added on the event thread in the same step that shows the window,
        // so no status text set after showing is missed.
        List<String> status = onEdt(() -> {
            TagsWindow window = new TagsWindow(template.id, "Shop", template.url, false, false, false, 0,
                    "", "", "", "", "", "", "");
            window.setVisible(true);
            List<String> texts = new ArrayList<>();
            JLabel label = first(JLabel.class, l -> "Loading tags...".equals(l.getText()));
            label.addPropertyChangeListener("text", e -> texts.add(String.valueOf(e.getNewValue())));
            return texts;
        });
        waitFor("the reader", () -> status.contains("Reader ready: Virtual PCD 00 00"));
    }

    @Test
    void addsLrpTagTamperTagsAndRewritesThemAfterAnUnset() throws Exception {
        login();
        int id = createTemplate("Shop", false, true, true);
        BackendStandIn.Template template = backend.templates.getFirst();
        JTable table = openTags(id);
        // The tag is on the reader before Add Tag is clicked, so Next can write it at once.
        TagStandIn.Tag tag = READER.place("04A1B2C3D4E5F6");
        addTag("hello", false);
        waitFor("the tag listed", () -> table.getRowCount() == 1);
        assertEquals("04A1B2C3D4E5F6", table.getValueAt(0, 0));
        // The first write puts hello#1 and the 48-character picc placeholder of an LRP template on
        // the tag.
        assertPrepared(tag, template, "hello#1", true);

        // The same tag is written again with Unset ticked and the dialog closed by its title bar;
        // the list then holds two rows for one UID.
        addTag("again", true, true);
        waitFor("the tag listed twice", () -> table.getRowCount() == 2);
        assertPrepared(tag, template, "again#1", true);
    }

    @Test
    void addsAesRandomUidTagsFindsThemAndRefusesAnother() throws Exception {
        login();
        int id = createTemplate("Door", true, false, false);
        BackendStandIn.Template template = backend.templates.getFirst();
        JTable table = openTags(id);
        TagStandIn.Tag tag = READER.place("04C1C2C3C4C5C6");
        addTag("door", false);
        waitFor("the tag listed", () -> table.getRowCount() == 1);
        assertEquals("04C1C2C3C4C5C6", table.getValueAt(0, 0));
        // This template leaves the tag using a random UID, and its file holds the message without
        // #1.
        assertTrue(tag.randomUid);
        assertPrepared(tag, template, "door", false);

        // Clearing the selection first shows that Find Tag itself selects the found row.
        onEdt(() -> {
            table.clearSelection();
            return null;
        });
        click("Find Tag");
        find(JLabel.class, "Tag found!");
        assertEquals(0, table.getSelectedRow());
        click("OK");

        // Here an unwritten tag fails authentication, whereas on the template in
        // findTagSaysWhenTheTemplateDoesNotHoldTheTag one gives Tag not found.
        READER.place("04D1D2D3D4D5D6");
        click("Find Tag");
        find(JLabel.class, "Authentication failed.");
        click("Close");
    }

    @Test
    void findTagSaysWhenTheTemplateDoesNotHoldTheTag() throws Exception {
        login();
        openTags(createTemplate("Shop", false, true, true));
        READER.place("04E1E2E3E4E5E6");
        click("Find Tag");
        find(JLabel.class, "Tag not found");
        click("OK");
    }

    @Test
    void editMessageRewritesTheSelectedTagOnly() throws Exception {
        login();
        int id = createTemplate("Shop", false, true, false);
        BackendStandIn.Template template = backend.templates.getFirst();
        JTable table = openTags(id);
        READER.place("04F1F2F3F4F5F6");
        addTag("first", false);
        TagStandIn.Tag other = READER.place("04F1F2F3F4F5F7");
        addTag("other", false);
        waitFor("two tags", () -> table.getRowCount() == 2);

        // The test expects that placing the first UID again gives back that tag with what was
        // written to it, which assertPrepared then checks.
        TagStandIn.Tag tag = READER.place("04F1F2F3F4F5F6");
        editMessage(table, 0, "second");
        find(JLabel.class, "Tag updated successfully!");
        // Closing by the title bar must still raise the success message.
        closeByTitleBar("Close");
        assertEquals("Tag message updated successfully!", answer("OK"));
        assertEquals("second", template.tags.getFirst().message);
        assertPrepared(tag, template, "second#1", false);

        READER.place("04F1F2F3F4F5F7");
        // Waits for the list to show both tags again before row 0, the tag 04F1F2F3F4F5F6, is
        // selected.
        waitFor("the list reloaded", () -> table.getRowCount() == 2);
        editMessage(table, 0, "third");
        find(JLabel.class, "Scanned tag UID (04F1F2F3F4F5F7) does not match selected tag.");
        click("Close");
        assertPrepared(other, template, "other#1", false);
    }

    @Test
    void unsetTagResetsTheTagAndRemovesItFromTheServer() throws Exception {
        login();
        int id = createTemplate("Shop", false, true, true);
        JTable table = openTags(id);
        TagStandIn.Tag tag = READER.place("04A2A3A4A5A6A7");
        addTag("bye", false);
        waitFor("the tag listed", () -> table.getRowCount() == 1);

        click("Unset Tag");
        answer("Yes");
        find(JLabel.class, "Tag unset successfully!");
        // The server's deletion is reported in its own box, which is answered before the unset
        // dialog's OK.
        assertEquals("Tag deleted successfully.", answer("OK"));
        click("OK");
        waitFor("no tags", () -> table.getRowCount() == 0);
        assertTrue(backend.templates.getFirst().tags.isEmpty());
        // A new Tag for the same UID supplies the factory keys and settings to compare against.
        TagStandIn.Tag factory = new TagStandIn.Tag(tag.uid);
        assertArrayEquals(factory.keys, tag.keys);
        assertArrayEquals(factory.settings, tag.settings);
        assertArrayEquals(Constants.NDEF_FILE_01_CAPABILITY_CONTAINER_DEFAULT, tag.files[0]);
        // File 2 must be back to 256 zero bytes, the NDEF file size given in the default
        // capability container.
        assertArrayEquals(new byte[256], tag.files[1]);
    }

    @Test
    void refusesATagPreparedForAnotherTemplate() throws Exception {
        login();
        int first = createTemplate("Shop", false, true, true);
        int second = createTemplate("Door", false, true, true);
        // The tag is registered on the server under the second template, but written below with
        // the first template's keys.
        api().post(API + "/templates/" + second + "/tags", "{\"uid\":\"04A3A4A5A6A7A8\",\"message\":\"x\"}");
        openTags(first);
        READER.place("04A3A4A5A6A7A8");
        addTag("mine", false);
        closeWindows();

        JTable table = openTags(second);
        waitFor("the tag listed", () -> table.getRowCount() == 1);
        editMessage(table, 0, "theirs");
        // The tag holds the first template's keys, so the second template's keys can't
        // authenticate it.
        find(JLabel.class, "Authentication failed. Tag may not be in the correct state.");
        click("Close");
    }

    /** Opens the template's Tags window from its detail window, once the reader is ready. */
    private static JTable openTags(int id) throws Exception {
        show(() -> new TemplateDetailWindow(id, false, ""));
        click("View/Edit Tags");
        window(TagsWindow.class);
        find(JLabel.class, "Tags for Template");
        // The method reference binds the button found now, and its isEnabled is polled on that one
        // button.
        waitFor("Add Tag enabled", find(javax.swing.AbstractButton.class, "Add Tag")::isEnabled);
        return find(JTable.class, null);
    }

    private static void addTag(String message, boolean unsetFirst) throws Exception {
        addTag(message, unsetFirst, false);
    }

    /** With byTitleBar, the finished dialog is closed by its title-bar control instead of Close. */
    private static void addTag(String message, boolean unsetFirst, boolean byTitleBar) throws Exception {
        click("Add Tag");
        type(find(JTextField.class, ""), message);
        if (unsetFirst) {
            click("Unset tag before writing");
            // Waits until the box reads as selected so that Next is not clicked before the toggle
            // has taken effect.
            waitFor("the box checked", find(JCheckBox.class, "Unset tag")::isSelected);
        }
        click("Next");
        find(JLabel.class, "Tag written successfully!");
        if (byTitleBar) {
            closeByTitleBar("Close");
        } else {
            click("Close");
        }
        // The success box comes after the progress dialog is closed, by either route.
        assertEquals("Tag added successfully!", answer("OK"));
    }

    /** Closes the dialog holding this button as its title-bar close control does. */
    private static void closeByTitleBar(String button) throws Exception {
        Window dialog = SwingUtilities.getWindowAncestor(find(AbstractButton.class, button));
        // WINDOW_CLOSING is dispatched on the event thread through invokeLater, so the dialog runs
        // the same handler that a title-bar click would.
        SwingUtilities.invokeLater(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
    }

    private static void editMessage(JTable table, int row, String message) throws Exception {
        onEdt(() -> {
            table.setRowSelectionInterval(row, row);
            return null;
        });
        click("Edit Message");
        type(find(JTextField.class, ""), message);
        answer("OK");
    }

    /**
     * The template's keys (key 4 diversified from the UID), and the SDM template for its URL with
     * the message at the start of the {FILE} placeholder, readable by key 2 only.
     */
    private static void assertPrepared(TagStandIn.Tag tag, BackendStandIn.Template template, String message, boolean lrp) {
        // Keys 0 to 3 must equal the template's hex keys byte for byte.
        for (int i = 0; i < 4; i++) {
            assertArrayEquals(HexFormat.of().parseHex(template.keys[i]), tag.keys[i]);
        }
        KeyInfo diversification = new KeyInfo();
        diversification.diversifyKeys = true;
        diversification.key = HexFormat.of().parseHex(template.masterKey);
        // The first six hex characters of systemAppKey give the 3-byte application ID and the rest
        // give the system identifier; a 10-character value, for example, gives 3 and 2 bytes.
        diversification.applicationId = HexFormat.of().parseHex(template.systemAppKey.substring(0, 6));
        diversification.systemIdentifier = HexFormat.of().parseHex(template.systemAppKey.substring(6));
        assertArrayEquals(diversification.generateKeyForCardUid(tag.uid), tag.keys[4]);
        // Key 4 must differ from key 3, so a copied key would not pass as a diversified one.
        assertFalse(java.util.Arrays.equals(tag.keys[4], tag.keys[3]));

        // ISO-8859-1 turns each byte into one char, so the string offsets below are byte offsets
        // into file 2.
        String ndef = new String(tag.files[1], StandardCharsets.ISO_8859_1);
        // The picc placeholder is 48 zeros for lrp and 32 otherwise, and the message sits right
        // after &enc=.
        String url = template.url + "?picc=" + "0".repeat(lrp ? 48 : 32) + "&enc=";
        assertEquals(7, ndef.indexOf(url));
        assertEquals(message, ndef.substring(7 + url.length(), 7 + url.length() + message.length()));
        // Only bit 0x40 of the first settings byte is checked; the next two bytes must be exactly
        // 0x20 and 0x22.
        assertEquals(0x40, tag.settings[1][0] & 0x40);
        assertArrayEquals(new byte[] {0x20, 0x22}, java.util.Arrays.copyOfRange(tag.settings[1], 1, 3));
    }

    private static int templateIndex(int id) {
        for (int i = 0; i < backend.templates.size(); i++) {
            if (backend.templates.get(i).id == id) {
                return i;
            }
        }
        // An unknown id fails the test instead of returning an index.
        throw new AssertionError("no template " + id);
    }
}
