/*
 * Runs the whole program through DS1242ui.main against a DS1242Module on the loopback address, and
 * drives it the way clicks would. The class setup finds the shown frame and its combo box and
 * selects the module once, so every test shares one polled connection and one module state. The
 * helpers open and close the popup (scan, choose), read the window's top-level components (shown,
 * label, button, find), and wait for updates with within, which evaluates each check on the event
 * thread. The values that pollShowsModuleValues sets leave relay bit 0 and output bit 2 clear,
 * which the toggle tests expect when they start.
 */
package ds1242test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs through the program as main() builds it, against the module stand-in, driven as a
 * user's clicks drive it.
 */
public class DS1242uiTest
{

    private static DS1242Module module;
    private static DS1242ui frame;
    private static JComboBox<?> combo;

    @BeforeClass
    public static void startModuleAndChooseIt() throws Exception
    {
        // Set before the first scan so that NetworkUDPScan's broadcast reaches the module's
        // socket, which is bound to port 11242 on every address.
        System.setProperty("ds1242.scan.address", "127.255.255.255");
        module = new DS1242Module(0, DS1242Module.DEFAULT_KEY);
        // main returns before the frame is shown, so the setup polls for up to two seconds until a
        // showing DS1242ui appears.
        DS1242ui.main(new String[0]);
        assertTrue(within(() ->
        {
            for (Frame shown : Frame.getFrames())
            {
                if (shown instanceof DS1242ui && shown.isShowing())
                {
                    frame = (DS1242ui) shown;
                }
            }
            return frame != null;
        }));
        // Takes the first combo box in the content pane.
        combo = find(JComboBox.class, box -> true);
        // choosingModuleKeepsOneConnection relies on this selection having already been made.
        choose(module.port);
    }

    @AfterClass
    public static void stopModule() throws Exception
    {
        // Stops scans and new connections; the frame's open connection is served until it ends.
        module.close();
    }

    @Test
    public void limitedCryptoPolicyShowsDialogAndEnds() throws Exception
    {
        File policy = File.createTempFile("limited", ".security");
        policy.deleteOnExit();
        Files.write(policy.toPath(), "crypto.policy=limited\n".getBytes(StandardCharsets.US_ASCII));
        File output = File.createTempFile("limited", ".out");
        output.deleteOnExit();
        // A separate JVM gets a security properties file with crypto.policy=limited. Its output
        // goes to a file so that nothing blocks on a full pipe. The class path assumes the Maven
        // layout with the project root as the working directory.
        Process run = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.security.properties=" + policy,
                "-cp", "target/classes" + File.pathSeparator + "target/test-classes", DismissDialog.class.getName())
                .redirectErrorStream(true).redirectOutput(output).start();
        boolean ended = run.waitFor(30, TimeUnit.SECONDS);
        // Has no effect on a process that has ended, and ends a hung one, so the output file is
        // complete before it is read.
        run.destroyForcibly().waitFor();
        String printed = new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
        // DismissDialog never returns by itself, so a zero exit must come from the program after
        // its dialog is dismissed; the printed output serves as the failure message.
        assertTrue(printed, ended && run.exitValue() == 0);
        assertTrue(printed, printed.startsWith("Java unlimited cryptography policy is not installed"));
    }

    @Test
    public void scanListsEachModuleOnce() throws Exception
    {
        // The module's scan socket uses reuse-address, so both modules hear the loopback
        // broadcast.
        DS1242Module second = new DS1242Module(0, DS1242Module.DEFAULT_KEY);
        try
        {
            List<String> entries = scan();
            assertEquals("Select Module", entries.get(0));
            for (int port : new int[] { module.port, second.port })
            {
                assertEquals(entries.toString(), 1, Collections.frequency(entries, "DS1242 127.0.0.1:" + port));
            }
        }
        finally
        {
            second.close();
        }
    }

    @Test
    public void choosingModuleKeepsOneConnection() throws Exception
    {
        // The class chose the module: one connection, polled into the labels
        assertTrue(within(() -> module.connections.get() == 1 && label("Analogue 1").getText().startsWith("Analogue 1 : ")));

        // Closing the popup on the placeholder keeps polling the same connection
        choose(0);
        // The new value can only reach the label through the original connection, because the
        // count stays at one.
        module.command("analogue 2 4321");
        assertTrue(within(() -> label("Analogue 2").getText().equals("Analogue 2 : 4321")));
        assertEquals(1, module.connections.get());

        // Choosing again replaces the connection rather than adding one
        choose(module.port);
        // The module lowers its count only when its serving thread sees the old connection end, so
        // the test waits instead of asserting at once.
        assertTrue(within(() -> module.connections.get() == 1));
    }

    @Test
    public void pollShowsModuleValues() throws Exception
    {
        List<String> expected = new ArrayList<>();
        // 40000 and 65535 exceed 32767, so the shorts the module sends have their top bit set and
        // must be shown unsigned.
        module.command("analogue 1 40000");
        module.command("analogue 2 65535");
        expected.add("Analogue 1 : 40000");
        expected.add("Analogue 2 : 65535");
        // Values with a byte above 127, the top one included, test the byte assembly
        for (int n = 1; n <= 8; n++)
        {
            int count = 10531008 + n;
            // For n = 8, 8 * 0x10000000 overflows to -2147483648, so the capture is -2147483448
            // and must be shown signed; the low byte 200 is also above 127.
            int capture = n * 0x10000000 + 200;
            module.command("counter " + n + " " + count + " " + capture);
            expected.add("Counter " + n + " : " + count);
            expected.add("Capture " + n + " : " + capture);
        }
        module.relays = 2;
        // Relays 2 is binary 10 (relay 2 on) and outputs 10 is binary 1010 (IO2 and IO4 ticked),
        // which gives the strings added below.
        module.outputs = 10;
        Collections.addAll(expected, "Relay 1 off", "Relay 2 on", "IO1", "IO2 ticked", "IO3", "IO4 ticked");
        // Sorted because shown() sorts too.
        Collections.sort(expected);

        // The result is ignored so that the assertion below reports the difference when the poll
        // never catches up.
        within(() -> shown().equals(expected));
        assertEquals(expected, shown());
        for (String analogue : new String[] { "Analogue 1", "Analogue 2" })
        {
            JLabel label = label(analogue);
            // A label narrower than its preferred width would cut the longest values.
            assertTrue(label.getText() + " is cut", label.getWidth() >= label.getPreferredSize().width);
        }
    }

    @Test
    public void relayButtonTogglesRelay() throws Exception
    {
        AbstractButton relay1 = button("Relay 1");
        assertEquals(0, module.relays & 1);
        // Each assertion right after a click expects the set command to have reached the module by
        // the time doClick returns on the event thread.
        SwingUtilities.invokeAndWait(relay1::doClick);
        assertEquals(1, module.relays & 1);
        SwingUtilities.invokeAndWait(relay1::doClick);
        assertEquals(0, module.relays & 1);
    }

    @Test
    public void ioBoxSetsOutputAndFollowsIt() throws Exception
    {
        AbstractButton io3 = button("IO3");
        assertEquals(0, module.outputs & 4);
        SwingUtilities.invokeAndWait(io3::doClick);
        // IO3 is bit 1 << (3 - 1), which is 4.
        assertEquals(4, module.outputs & 4);
        // Unticking without a click sends no command, so only the next poll, which reads the
        // module's output bits, can tick the box again.
        SwingUtilities.invokeAndWait(() -> io3.setSelected(false));
        assertTrue(within(io3::isSelected));
    }

    /**
     * Runs the program and, as its user would, dismisses the first dialog that it shows, printing
     * the dialog's message.
     */
    public static class DismissDialog
    {
        public static void main(String[] args) throws Exception
        {
            // The loop never ends, so the JVM exits only if the program itself ends.
            DS1242ui.main(args);
            while (true)
            {
                Thread.sleep(100);
                for (Window window : Window.getWindows())
                {
                    if (window instanceof JDialog && window.isShowing())
                    {
                        // The cast expects a JOptionPane as the dialog's first content component.
                        System.out.println(((JOptionPane) ((JDialog) window).getContentPane().getComponent(0)).getMessage());
                        SwingUtilities.invokeLater(window::dispose);
                    }
                }
            }
        }
    }

    // Opens the popup, as a click on the combo does, and returns the entries that it lists
    private static List<String> scan() throws Exception
    {
        // The test expects the popup listeners to refill the items during this call. Each scan
        // also waits out NetworkUDPScan's 500 ms answer timeout.
        SwingUtilities.invokeAndWait(combo::firePopupMenuWillBecomeVisible);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < combo.getItemCount(); i++)
        {
            entries.add(combo.getItemAt(i).toString());
        }
        return entries;
    }

    // Picks the entry of the module on the port, or the placeholder for 0, and closes the popup
    private static void choose(int port) throws Exception
    {
        // indexOf gives -1 when no entry matches, which the assertion turns into a failure.
        int index = port == 0 ? 0 : scan().indexOf("DS1242 127.0.0.1:" + port);
        assertTrue(index >= 0);
        SwingUtilities.invokeAndWait(() ->
        {
            combo.setSelectedIndex(index);
            // Selecting and then closing the popup in one event-thread task matches a user's pick;
            // the test expects the frame to act on the close.
            combo.firePopupMenuWillBecomeInvisible();
        });
    }

    // What the window shows: label texts, relay colours and ticked boxes, sorted
    private static List<String> shown()
    {
        List<String> shown = new ArrayList<>();
        for (Component component : frame.getContentPane().getComponents())
        {
            if (component instanceof JLabel)
            {
                shown.add(((JLabel) component).getText());
            }
            else if (component instanceof AbstractButton)
            {
                AbstractButton button = (AbstractButton) component;
                // Only buttons whose background equals frame.on or frame.off get a colour word, so
                // the IO boxes get none.
                String colour = button.getBackground().equals(frame.on) ? " on" : button.getBackground().equals(frame.off) ? " off" : "";
                shown.add(button.getText() + colour + (button.isSelected() ? " ticked" : ""));
            }
        }
        Collections.sort(shown);
        return shown;
    }

    private static JLabel label(String name)
    {
        // Case-insensitive prefix match that takes the first matching label.
        return find(JLabel.class, label -> label.getText().toLowerCase().startsWith(name.toLowerCase()));
    }

    private static AbstractButton button(String text)
    {
        return find(AbstractButton.class, button -> button.getText().equals(text));
    }

    private static <T extends Component> T find(Class<T> type, Predicate<T> match)
    {
        // Only direct children of the content pane are searched, in their order; nested components
        // are not.
        for (Component component : frame.getContentPane().getComponents())
        {
            if (type.isInstance(component) && match.test(type.cast(component)))
            {
                return type.cast(component);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " that matches");
    }

    // Checks the condition on the event thread, between two polls, for up to two seconds
    private static boolean within(BooleanSupplier condition) throws Exception
    {
        long end = System.currentTimeMillis() + 2000;
        // A one-element array lets the lambda store its result.
        boolean[] met = new boolean[1];
        do
        {
            SwingUtilities.invokeAndWait(() -> met[0] = condition.getAsBoolean());
            // Checks at least once, even after the deadline, and returns false after about two
            // seconds; the callers assert on the result.
            Thread.sleep(met[0] ? 0 : 50);
        }
        while (!met[0] && System.currentTimeMillis() < end);
        return met[0];
    }
}
