package com.pelranix.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelranix.network.NetworkManager;
import com.pelranix.service.AuthenticationService;
import com.pelranix.session.DesktopSessionManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.json.Json;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

import standin.BackendStandIn;

/**
 * Starts the backend stand-in, clears the saved session, and drives the real windows as a user
 * would: finds components by type and text, types, clicks, waits, and answers the dialogs.
 */
public abstract class UiTest {
    protected static final String API = "https://www.nfc-backend.example/api";
    protected static BackendStandIn backend;

    @BeforeAll
    static void startBackend() throws Exception {
        backend = new BackendStandIn("ada@example.com:secret:Ada:Lovelace", "bob@example.com:builder:Bob:Builder");
        backend.start(443);
    }

    @AfterAll
    static void stopBackend() {
        backend.stop();
    }

    @BeforeEach
    void clearSession() {
        DesktopSessionManager.getInstance().logout();
        backend.templates.clear();
    }

    @AfterEach
    void closeWindows() throws Exception {
        onEdt(() -> {
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
            return null;
        });
    }

    /** Logs in as Ada through the program's own service, which saves the session. */
    protected static void login() {
        assertTrue(new AuthenticationService().login("ada@example.com", "secret").isSuccess());
    }

    /** Creates a template through the API and returns its id. */
    protected static int createTemplate(String name, boolean randomUid, boolean tagTamper, boolean lrp) throws Exception {
        String body = Json.createObjectBuilder().add("name", name).add("url", "https://shop.example/p").add("scanLimit", 5)
                .add("useRandomUid", randomUid).add("enableTagTamper", tagTamper).add("enableLrpAuth", lrp).build().toString();
        String created = api().post(API + "/templates", body);
        return Json.createReader(new StringReader(created)).readObject().getInt("id");
    }

    protected static NetworkManager api() {
        return new NetworkManager(DesktopSessionManager.getInstance().getToken());
    }

    /** Creates a window on the event thread and shows it. */
    protected static void show(Callable<? extends Window> create) throws Exception {
        onEdt(() -> {
            create.call().setVisible(true);
            return null;
        });
    }

    protected static <T> T onEdt(Callable<T> task) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(task.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    protected static void waitFor(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!onEdt(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** Waits for a showing component of the type whose text contains the given text, newest window first. */
    protected static <T extends Component> T find(Class<T> type, String text) throws Exception {
        AtomicReference<T> found = new AtomicReference<>();
        waitFor(type.getSimpleName() + " \"" + text + "\"", () -> {
            found.set(first(type, c -> text == null || text(c).contains(text)));
            return found.get() != null;
        });
        return found.get();
    }

    /** Waits for a showing window of the type. */
    protected static <T extends Window> T window(Class<T> type) throws Exception {
        AtomicReference<T> found = new AtomicReference<>();
        waitFor(type.getSimpleName(), () -> {
            for (Window window : Window.getWindows()) {
                if (type.isInstance(window) && window.isShowing()) {
                    found.set(type.cast(window));
                }
            }
            return found.get() != null;
        });
        return found.get();
    }

    /** Waits for the enabled button with this text, then clicks it as a user does. */
    protected static void click(String text) throws Exception {
        AbstractButton button = find(AbstractButton.class, text);
        waitFor(text + " enabled", button::isEnabled);
        SwingUtilities.invokeLater(button::doClick);
    }

    protected static void type(JTextComponent field, String text) throws Exception {
        onEdt(() -> {
            field.setText(text);
            return null;
        });
    }

    /** The showing text fields of the window, top to bottom. */
    protected static List<JTextComponent> fields(Window window) throws Exception {
        return onEdt(() -> all(window, JTextComponent.class, c -> c.isShowing()));
    }

    /**
     * Waits for a message or confirm dialog, clicks the option with this text, and returns its
     * message.
     */
    protected static String answer(String option) throws Exception {
        JOptionPane pane = find(JOptionPane.class, null);
        String message = onEdt(() -> String.valueOf(pane.getMessage()));
        List<AbstractButton> buttons = onEdt(() -> all(pane, AbstractButton.class, b -> b.getText().equals(option)));
        SwingUtilities.invokeLater(buttons.getFirst()::doClick);
        waitFor("the dialog to close", () -> !pane.isShowing());
        return message;
    }

    /** Presses the mouse over the point of a table cell, as the Actions column expects. */
    protected static void press(JTable table, int row, int column, int x) {
        SwingUtilities.invokeLater(() -> {
            java.awt.Rectangle cell = table.getCellRect(row, column, false);
            table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
                    cell.x + x, cell.y + cell.height / 2, 1, false, MouseEvent.BUTTON1));
        });
    }

    protected static String text(Component component) {
        if (component instanceof AbstractButton button) return button.getText();
        if (component instanceof JLabel label) return String.valueOf(label.getText());
        if (component instanceof JTextComponent field) return field.getText();
        if (component instanceof JDialog dialog) return dialog.getTitle();
        return "";
    }

    /** The first showing component of the type that passes the test, newest window first. */
    protected static <T extends Component> T first(Class<T> type, Predicate<T> test) {
        for (Window window : List.of(Window.getWindows()).reversed()) {
            if (window.isShowing()) {
                List<T> found = all(window, type, c -> c.isShowing() && test.test(c));
                if (!found.isEmpty()) {
                    return found.getFirst();
                }
            }
        }
        return null;
    }

    private static <T extends Component> List<T> all(Container root, Class<T> type, Predicate<T> test) {
        List<T> found = new ArrayList<>();
        for (Component child : root.getComponents()) {
            if (type.isInstance(child) && test.test(type.cast(child))) {
                found.add(type.cast(child));
            }
            if (child instanceof Container container) {
                found.addAll(all(container, type, test));
            }
        }
        return found;
    }
}
