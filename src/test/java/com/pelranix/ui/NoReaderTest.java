/*
 * With no PC/SC library to load, the tags window must say that no reader exists, still load its
 * tag list (empty here), and keep Add Tag disabled.
 */
package com.pelranix.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs in a JVM of its own (surefire reuseForks=false) whose PC/SC library can't be found. */
class NoReaderTest extends UiTest {

    @BeforeAll
    static void hideTheReaders() {
        // Set in @BeforeAll so the path is in place before any window first looks for card
        // readers.
        System.setProperty("sun.security.smartcardio.library", "/nonexistent/libpcsclite.so");
    }

    @Test
    void saysSoAndKeepsTheTagButtonsOff() throws Exception {
        login();
        int id = createTemplate("Shop", false, false, false);
        show(() -> new TagsWindow(id, "Shop", "https://shop.example/p", false, false, false, 0, "", "", "", "", "", "", ""));
        // The warning is answered before the list status is checked.
        assertEquals("No card reader found. Please connect the card reader to be able to do tags operations.", answer("OK"));
        find(javax.swing.JLabel.class, "Loaded 0 tags");
        assertFalse(find(javax.swing.AbstractButton.class, "Add Tag").isEnabled());
    }
}
