package fennefen;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.text.JTextComponent;

/**
 * Drives the program's windows for the tests, as a user would under Xvfb.
 */
final class Gui {

    private static final long WAIT_MS = 20000;

    private Gui() {
    }

    /**
     * Writes an update file: "RJU", the device ID, the declared length (little-endian), payload.
     */
    static File rju(File dir, String name, int id, int declared, byte[] payload) throws IOException {
        byte[] data = new byte[6 + payload.length];
        data[0] = 'R';
        data[1] = 'J';
        data[2] = 'U';
        data[3] = (byte) id;
        data[4] = (byte) declared;
        data[5] = (byte) (declared >> 8);
        System.arraycopy(payload, 0, data, 6, payload.length);
        return Files.write(new File(dir, name).toPath(), data).toFile();
    }

    /**
     * A payload whose bytes run through all values, half of them above 0x7F.
     */
    static byte[] payload(int length) {
        byte[] payload = new byte[length];
        for (int i = 0; i < length; i++) {
            payload[i] = (byte) (i * 37 + 0x80);
        }
        return payload;
    }

    /**
     * Builds and shows the main window on the event thread, with dir as the working directory.
     */
    static UpdaterFrame frameIn(File dir) throws Exception {
        System.setProperty("user.dir", dir.getPath());
        UpdaterFrame[] frame = new UpdaterFrame[1];
        EventQueue.invokeAndWait(() -> {
            frame[0] = new UpdaterFrame();
            frame[0].setVisible(true);
        });
        return frame[0];
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The text of a label or text field of the window.
     */
    static String text(Object owner, String name) {
        Object component = field(owner, name);
        if (component instanceof JLabel) {
            return ((JLabel) component).getText();
        }
        return ((JTextComponent) component).getText();
    }

    static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    static void waitForText(Object owner, String name, String text) throws InterruptedException {
        waitFor(() -> text.equals(text(owner, name)),
                name + " to read \"" + text + "\", not \"" + text(owner, name) + "\"");
    }

    static <T extends Component> T find(Container container, Class<T> type, String text) {
        for (Component c : container.getComponents()) {
            if (type.isInstance(c)
                && (text == null || text.equals(((AbstractButton) c).getText()))) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T found = find((Container) c, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Presses a button later on the event thread, so a modal dialog it opens does not block.
     */
    static void click(Container window, String text) {
        JButton button = find(window, JButton.class, text);
        EventQueue.invokeLater(button::doClick);
    }

    /**
     * Waits for a showing dialog that holds a component of the given type.
     */
    static <T extends Component> T dialogWith(Class<T> type) throws InterruptedException {
        Object[] found = new Object[1];
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    found[0] = find((JDialog) w, type, null);
                    if (found[0] != null) {
                        return true;
                    }
                }
            }
            return false;
        }, "a dialog with a " + type.getSimpleName());
        return type.cast(found[0]);
    }

    /**
     * Waits for a message dialog, presses its OK and returns its message. OK waits until the
     * dialog's modal loop has begun: a dialog shown from the update thread and hidden before that
     * never returns, which no user is quick enough to cause.
     */
    static String dismissMessage() throws Exception {
        JOptionPane pane = dialogWith(JOptionPane.class);
        waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                    .anyMatch(f -> f.getClassName().equals("java.awt.WaitDispatchSupport")
                                   && f.getMethodName().equals("enter")),
                "the dialog's modal loop");
        EventQueue.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
        return String.valueOf(pane.getMessage());
    }

    static void disposeAll() throws Exception {
        EventQueue.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
    }
}
