/*
 * Desktop window for one network I/O module. Opening the module list runs a scan and fills the
 * combo box; closing it on an entry parses host and port, opens a DS1242Connection and starts a
 * 300 ms Swing timer. Each tick reads relay, IO, analogue and counter/capture values and paints
 * them onto buttons, checkboxes and labels. The relay buttons and IO checkboxes share two
 * listeners that read the current bit and write its inverse. The connection, the timer and the
 * selected address are shared by all handlers, and networkError stops the timer and the connection
 * before the process exits.
 */
package ds1242test;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Implements NotificationInterface so the frame can be handed to a connection, which can then
 * report errors back through networkError.
 */
public class DS1242ui extends javax.swing.JFrame implements NotificationInterface
{

    /**
     * Scanner kept for the life of the window; getModuleList is called on it again each time the
     * popup opens.
     */
    private NetworkUDPScan n_manager;
    /**
     * Current module link: null until the first selection, replaced on each later selection, and
     * read by both input listeners, the timer and networkError.
     */
    private DS1242Connection module_connection;
    /**
     * Text of the last chosen entry after its final space, in host:port form.
     */
    private String ip_string;
    /**
     * Polling timer for the current connection; null until a module that connects has been chosen.
     */
    private Timer timer1;

    private byte[] states;

    /**
     * Background colours for the relay buttons: on when the relay's bit is set, off otherwise.
     * Both are assigned at the end of the constructor, before any timer can exist to use them.
     */
    Color on, off;

    /**
     * Creates new form DS1242ui
     */
    public DS1242ui()
    {
        // Components must exist before the listeners below can be attached to them.
        initComponents();
        n_manager = new NetworkUDPScan();
        // Both relay buttons share one listener, which tells them apart by event source.
        buttonRelay1.addActionListener(button_action);
        buttonRelay2.addActionListener(button_action);

        // The four IO checkboxes share one listener in the same way.
        checkBoxIO1.addActionListener(checkbox_action);
        checkBoxIO2.addActionListener(checkbox_action);
        checkBoxIO3.addActionListener(checkbox_action);
        checkBoxIO4.addActionListener(checkbox_action);

        // is unlimited cryptography installed?
        try
        {
            // Asks the installed policy for the largest AES key size, in bits, allowed for this
            // transformation; a limit below 256 means 256-bit AES keys cannot be used.
            long len = javax.crypto.Cipher.getMaxAllowedKeyLength("AES/CBC/PKCS5Padding");
            if (len < 256L)
            {
                // The dialog is modal, so the exit below happens only after it is dismissed, and
                // the constructor does not return in that case.
                JOptionPane.showMessageDialog(this, "Java unlimited cryptography policy is not installed, can not send encrypted messages to module. Please see readme file that ships with this software for details");
                System.exit(0);
            }
        }
        catch (NoSuchAlgorithmException e)
        {
        }

        on = new Color(226, 172, 163);
        off = new Color(163, 187, 226);
    }

    ActionListener button_action = new ActionListener()
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Before the first selection a click does nothing.
            if (module_connection != null)
            {
                // Stays 0 only for a source other than the two relay buttons, and this listener is
                // attached to no other component.
                byte relay = 0;
                if (e.getSource() == buttonRelay1)
                {
                    relay = 1;
                }
                else if (e.getSource() == buttonRelay2)
                {
                    relay = 2;
                }

                if (module_connection.connected)
                {
                    // Reads the current state and sends the inverse, so a click toggles the relay.
                    // The state is the relay's bit in index 4 of the reply, where the poll reads it.
                    byte[] state = module_connection.getRelayStates(relay);
                    // Shift binds tighter than &, so this reads (state[4] >> (relay - 1)) & 1.
                    // Example: state[4] = 2 gives 0 for relay 1, which is then set to 1, and 1 for
                    // relay 2, which is then set to 0. The & 1 also drops any sign bits carried in
                    // from a negative byte.
                    if ((state[4] >> (relay - 1) & 1) == 1)
                    {
                        // Writing 0 turns a relay that is currently set off.
                        module_connection.setRelay(relay, (byte) 0);
                    }
                    else
                    {
                        module_connection.setRelay(relay, (byte) 1);
                    }
                }
            }
        }
    };

    /**
     * Checkbox counterpart of button_action, mapping IO1 to IO4 onto output numbers 1 to 4.
     */
    ActionListener checkbox_action = new ActionListener()
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Before any module is chosen the click sends nothing, and with no timer running the
            // checkbox stays as Swing flipped it.
            if (module_connection != null)
            {
                byte io = 0;

                if (e.getSource() == checkBoxIO1)
                {
                    io = 1;
                }
                else if (e.getSource() == checkBoxIO2)
                {
                    io = 2;
                }
                else if (e.getSource() == checkBoxIO3)
                {
                    io = 3;
                }
                else if (e.getSource() == checkBoxIO4)
                {
                    io = 4;
                }

                if (module_connection.connected)
                {
                    // Toggles the output from its current state, as the relay handler does. By
                    // this point Swing has already flipped the checkbox, but the next timer tick
                    // overwrites it with the module's state, the IO's bit in index 1 of the reply.
                    byte[] state = module_connection.getIOs(io);
                    // Example: io 3 and state[1] = 4 (binary 100) give 1, so output 3 is written
                    // 0.
                    if ((state[1] >> (io - 1) & 1) == 1)
                    {
                        module_connection.setOutput(io, (byte) 0);
                    }
                    else
                    {
                        module_connection.setOutput(io, (byte) 1);
                    }
                }
            }
        }
    };

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents()
    {

        modules_combobox = new javax.swing.JComboBox<>();
        buttonRelay1 = new javax.swing.JButton();
        buttonRelay2 = new javax.swing.JButton();
        labelAnalogue1 = new javax.swing.JLabel();
        labelAnalogue2 = new javax.swing.JLabel();
        checkBoxIO1 = new javax.swing.JCheckBox();
        checkBoxIO2 = new javax.swing.JCheckBox();
        checkBoxIO3 = new javax.swing.JCheckBox();
        checkBoxIO4 = new javax.swing.JCheckBox();
        labelCounter1 = new javax.swing.JLabel();
        jSeparator1 = new javax.swing.JSeparator();
        labelCapture1 = new javax.swing.JLabel();
        labelCounter2 = new javax.swing.JLabel();
        labelCounter3 = new javax.swing.JLabel();
        labelCounter4 = new javax.swing.JLabel();
        labelCounter5 = new javax.swing.JLabel();
        labelCounter6 = new javax.swing.JLabel();
        labelCounter7 = new javax.swing.JLabel();
        labelCounter8 = new javax.swing.JLabel();
        labelCapture2 = new javax.swing.JLabel();
        labelCapture3 = new javax.swing.JLabel();
        labelCapture4 = new javax.swing.JLabel();
        labelCapture5 = new javax.swing.JLabel();
        labelCapture6 = new javax.swing.JLabel();
        labelCapture7 = new javax.swing.JLabel();
        labelCapture8 = new javax.swing.JLabel();

        // Closing the window ends the JVM, which also ends the polling timer and its work.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

        // Index 0 is always this placeholder; the selection handler ignores it and the popup
        // handler puts it back first.
        modules_combobox.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "Select Module" }));
        // Only the popup's open and close events act: opening refreshes the list, closing acts on
        // the choice.
        modules_combobox.addPopupMenuListener(new javax.swing.event.PopupMenuListener()
        {
            public void popupMenuCanceled(javax.swing.event.PopupMenuEvent evt)
            {
            }
            public void popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent evt)
            {
                modules_comboboxPopupMenuWillBecomeInvisible(evt);
            }
            public void popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent evt)
            {
                modules_comboboxPopupMenuWillBecomeVisible(evt);
            }
        });

        buttonRelay1.setText("Relay 1");

        buttonRelay2.setText("Relay 2");

        labelAnalogue1.setText("Analogue 1:");

        labelAnalogue2.setText("Analogue 2:");

        checkBoxIO1.setText("IO1");

        checkBoxIO2.setText("IO2");

        checkBoxIO3.setText("IO3");

        checkBoxIO4.setText("IO4");

        // These initial texts differ slightly in case and spacing from the ones the timer writes;
        // the first tick replaces all of them.
        labelCounter1.setText("Counter 1 : ");

        labelCapture1.setText("Capture 1 : ");

        labelCounter2.setText("Counter 2 : ");

        labelCounter3.setText("Counter 3 :");

        labelCounter4.setText("Counter 4 :");

        labelCounter5.setText("Counter 5 : ");

        labelCounter6.setText("counter 6 : ");

        labelCounter7.setText("Counter 7 : ");

        labelCounter8.setText("Counter 8 : ");

        labelCapture2.setText("Capture 2 :");

        labelCapture3.setText("Capture 3 : ");

        labelCapture4.setText("Capture 4 : ");

        labelCapture5.setText("Capture 5 : ");

        labelCapture6.setText("Capture 6 : ");

        labelCapture7.setText("Capture 7 : ");

        labelCapture8.setText("Capture 8 : ");

        // GroupLayout needs both a horizontal and a vertical group, and every component appears in
        // each.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontally: combo box and separator on top, each relay button followed by its analogue
        // label, the four checkboxes in one row, then a counter column beside a capture column.
        // Order inside a parallel group does not change placement, so the mixed order of the
        // capture labels has no visible effect.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jSeparator1)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(modules_combobox, javax.swing.GroupLayout.PREFERRED_SIZE, 233, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addGap(0, 0, Short.MAX_VALUE)))
                        .addContainerGap())
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(buttonRelay1, javax.swing.GroupLayout.PREFERRED_SIZE, 181, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(labelAnalogue1, javax.swing.GroupLayout.PREFERRED_SIZE, 140, javax.swing.GroupLayout.PREFERRED_SIZE))
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(buttonRelay2, javax.swing.GroupLayout.PREFERRED_SIZE, 181, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(labelAnalogue2, javax.swing.GroupLayout.PREFERRED_SIZE, 140, javax.swing.GroupLayout.PREFERRED_SIZE))
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(checkBoxIO1)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(checkBoxIO2)
                                .addGap(18, 18, 18)
                                .addComponent(checkBoxIO3)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(checkBoxIO4))
                            .addGroup(layout.createSequentialGroup()
                                .addGap(6, 6, 6)
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                                    .addComponent(labelCounter8, javax.swing.GroupLayout.DEFAULT_SIZE, 120, Short.MAX_VALUE)
                                    .addComponent(labelCounter7, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(labelCounter6, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(labelCounter5, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(labelCounter4, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(labelCounter3, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(labelCounter2, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(labelCounter1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                .addGap(18, 18, 18)
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                                    .addComponent(labelCapture1, javax.swing.GroupLayout.DEFAULT_SIZE, 130, Short.MAX_VALUE)
                                    .addComponent(labelCapture2, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(labelCapture8, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(labelCapture7, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(labelCapture6, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(labelCapture5, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(labelCapture4, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(labelCapture3, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
                        .addGap(0, 0, Short.MAX_VALUE)))
            )
        );
        // Vertically: the same rows top to bottom, with counter N and capture N sharing one
        // baseline on each row.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(modules_combobox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(buttonRelay1)
                    .addComponent(labelAnalogue1, javax.swing.GroupLayout.PREFERRED_SIZE, 26, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(buttonRelay2)
                    .addComponent(labelAnalogue2, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(checkBoxIO1)
                    .addComponent(checkBoxIO2)
                    .addComponent(checkBoxIO3)
                    .addComponent(checkBoxIO4))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jSeparator1, javax.swing.GroupLayout.PREFERRED_SIZE, 10, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(labelCounter1)
                    .addComponent(labelCapture1))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(labelCounter2)
                    .addComponent(labelCapture2))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(labelCounter3)
                    .addComponent(labelCapture3))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(labelCounter4)
                    .addComponent(labelCapture4))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(labelCounter5)
                    .addComponent(labelCapture5))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(labelCounter6)
                    .addComponent(labelCapture6))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(labelCounter7)
                    .addComponent(labelCapture7))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(labelCounter8)
                    .addComponent(labelCapture8))
                .addContainerGap())
        );

        // Sizes the frame to the preferred sizes fixed by the groups above.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Runs every time the list closes, whether or not the choice changed, so picking the same
     * entry again stops, closes and reconnects.
     */
    private void modules_comboboxPopupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent evt)//GEN-FIRST:event_modules_comboboxPopupMenuWillBecomeInvisible
    {//GEN-HEADEREND:event_modules_comboboxPopupMenuWillBecomeInvisible
        // Index 0 is the placeholder, so nothing changes and any running timer keeps polling.
        if (modules_combobox.getSelectedIndex() == 0)
        {
            return;
        }

        // Keeps the text after the last space, so an entry must end in host:port. Example: an
        // entry "mod host:1234" gives "host:1234".
        ip_string = modules_combobox.getSelectedItem().toString().substring(modules_combobox.getSelectedItem().toString().lastIndexOf(" ") + 1);

        // A new choice replaces the previous one, so its polling stops and its connection closes
        // first, leaving one connection and one timer.
        if (timer1 != null)
        {
            timer1.stop();
        }
        // Close is called only on a link that reports connected; a link that failed to connect
        // earlier is just replaced.
        if (module_connection != null && module_connection.connected)
        {
            module_connection.close();
        }

        // Splits at the last colon: "host:1234" yields host "host" and port 1234. A port that is
        // not a number makes Integer.valueOf throw NumberFormatException, and text with no colon
        // makes substring throw.
        module_connection = new DS1242Connection(ip_string.substring(0, ip_string.lastIndexOf(":")), Integer.valueOf(ip_string.substring(ip_string.lastIndexOf(":") + 1)));
        // If the new link does not connect, no timer starts; the old one is already stopped, so
        // the window keeps showing the last values until another choice.
        if (module_connection.connected)
        {
            // Hands this frame to the connection as a NotificationInterface, whose only method is
            // networkError.
            module_connection.registerForNotifications(this);
            // Called once on the new link before polling starts.
            module_connection.getStatus();

            // Polls the module every 300 ms on the Swing event thread, so every call below blocks
            // the UI until it returns.
            timer1 = new Timer(300, e ->
            {
                // The relay state bits are read from index 4 of the reply, with bit 0 for relay 1
                // and bit 1 for relay 2, as the toggle handler reads them.
                byte[] states = module_connection.getRelayStates((byte) 1);

                // Example: states[4] = 3 paints both buttons with on; states[4] = 1 paints only
                // relay 1.
                if ((states[4] & 1) > 0)
                {
                    buttonRelay1.setBackground(on);
                }
                else
                {
                    buttonRelay1.setBackground(off);
                }

                // Relay 2 uses bit value 2; != 0 and > 0 agree here because a value masked to one
                // low bit is never negative.
                if ((states[4] & 2) != 0)
                {
                    buttonRelay2.setBackground(on);
                }
                else
                {
                    buttonRelay2.setBackground(off);
                }

                // Only the first two entries are read, one for each analogue label.
                int[] analogue = module_connection.getAnalogueInputs();
                labelAnalogue1.setText("Analogue 1 : " + String.valueOf(analogue[0]));
                labelAnalogue2.setText("Analogue 2 : " + String.valueOf(analogue[1]));

                // One read returns all four IO bits, the same reply the checkbox listener reads.
                byte[] io_states = module_connection.getIOs((byte) 1);

                // setSelected fires no ActionEvent, so these updates do not re-enter
                // checkbox_action and toggle outputs. Bit values 1, 2, 4 and 8 map to IO1 to IO4.
                if ((io_states[1] & 1) > 0)
                {
                    checkBoxIO1.setSelected(true);
                }
                else
                {
                    checkBoxIO1.setSelected(false);
                }

                if ((io_states[1] & 2) != 0)
                {
                    checkBoxIO2.setSelected(true);
                }
                else
                {
                    checkBoxIO2.setSelected(false);
                }

                if ((io_states[1] & 4) != 0)
                {
                    checkBoxIO3.setSelected(true);
                }
                else
                {
                    checkBoxIO3.setSelected(false);
                }

                if ((io_states[1] & 8) != 0)
                {
                    checkBoxIO4.setSelected(true);
                }
                else
                {
                    checkBoxIO4.setSelected(false);
                }
                
                // Counters are numbered 1 to 8 and match labelCounterN and labelCaptureN; index 0
                // is shown as the counter value and index 1 as the capture value.
                int[] counter = module_connection.getCounterTimer((byte)1);
                labelCounter1.setText("Counter 1 : " + String.valueOf(counter[0]));
                labelCapture1.setText("Capture 1 : " + String.valueOf(counter[1]));
                
                // The same array variable is reused for each counter; its values are turned into
                // label text before the next call replaces it.
                counter = module_connection.getCounterTimer((byte)2);     
                labelCounter2.setText("Counter 2 : " + String.valueOf(counter[0]));
                labelCapture2.setText("Capture 2 : " + String.valueOf(counter[1]));
                
                counter = module_connection.getCounterTimer((byte)3);
                labelCounter3.setText("Counter 3 : " + String.valueOf(counter[0]));
                labelCapture3.setText("Capture 3 : " + String.valueOf(counter[1]));
                
                counter = module_connection.getCounterTimer((byte)4);
                labelCounter4.setText("Counter 4 : " + String.valueOf(counter[0]));
                labelCapture4.setText("Capture 4 : " + String.valueOf(counter[1]));
                
                counter = module_connection.getCounterTimer((byte)5);
                labelCounter5.setText("Counter 5 : " + String.valueOf(counter[0]));
                labelCapture5.setText("Capture 5 : " + String.valueOf(counter[1]));
                
                counter = module_connection.getCounterTimer((byte)6);
                labelCounter6.setText("Counter 6 : " + String.valueOf(counter[0]));
                labelCapture6.setText("Capture 6 : " + String.valueOf(counter[1]));
                
                counter = module_connection.getCounterTimer((byte)7);
                labelCounter7.setText("Counter 7 : " + String.valueOf(counter[0]));
                labelCapture7.setText("Capture 7 : " + String.valueOf(counter[1]));
                
                counter = module_connection.getCounterTimer((byte)8);
                labelCounter8.setText("Counter 8 : " + String.valueOf(counter[0]));
                labelCapture8.setText("Capture 8 : " + String.valueOf(counter[1]));
                
            });
            // A Swing Timer repeats by default, so polling continues until a new selection or
            // networkError stops it.
            timer1.start();

        }
    }//GEN-LAST:event_modules_comboboxPopupMenuWillBecomeInvisible

    private void modules_comboboxPopupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent evt)//GEN-FIRST:event_modules_comboboxPopupMenuWillBecomeVisible
    {//GEN-HEADEREND:event_modules_comboboxPopupMenuWillBecomeVisible
        // Rebuilds the list each time it opens so it reflects the latest scan, with the
        // placeholder put back at index 0 first.
        modules_combobox.removeAllItems();
        modules_combobox.addItem("Select Module");
        // Called on the event thread, so the popup opens only after the scanner returns its list.
        ArrayList<String> mods = n_manager.getModuleList();
        mods.forEach(str -> modules_combobox.addItem(str));
    }//GEN-LAST:event_modules_comboboxPopupMenuWillBecomeVisible

    /**
     * @param args the command line arguments
     */
    public static void main(String args[])
    {
        /* Set the Nimbus look and feel */
        //<editor-fold defaultstate="collapsed" desc=" Look and feel setting code (optional) ">
        /* If Nimbus is not available, stay with the default look and feel. */
        try
        {
            // Picks Nimbus if it is installed; otherwise the default look and feel stays.
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels())
            {
                if ("Nimbus".equals(info.getName()))
                {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        }
        catch (ClassNotFoundException ex)
        {
            // Each failure to load the look and feel is logged and start-up continues with the
            // default.
            java.util.logging.Logger.getLogger(DS1242ui.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
        catch (InstantiationException ex)
        {
            java.util.logging.Logger.getLogger(DS1242ui.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
        catch (IllegalAccessException ex)
        {
            java.util.logging.Logger.getLogger(DS1242ui.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
        catch (javax.swing.UnsupportedLookAndFeelException ex)
        {
            java.util.logging.Logger.getLogger(DS1242ui.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
        //</editor-fold>

        /* Create and display the form */
        java.awt.EventQueue.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                // The frame, including its cryptography check and any exit from it, is built on
                // the event thread.
                new DS1242ui().setVisible(true);
            }
        });
    }

    // Variables declaration//GEN-BEGIN:variables
    private javax.swing.JButton buttonRelay1;
    private javax.swing.JButton buttonRelay2;
    private javax.swing.JCheckBox checkBoxIO1;
    private javax.swing.JCheckBox checkBoxIO2;
    private javax.swing.JCheckBox checkBoxIO3;
    private javax.swing.JCheckBox checkBoxIO4;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JLabel labelAnalogue1;
    private javax.swing.JLabel labelAnalogue2;
    private javax.swing.JLabel labelCapture1;
    private javax.swing.JLabel labelCapture2;
    private javax.swing.JLabel labelCapture3;
    private javax.swing.JLabel labelCapture4;
    private javax.swing.JLabel labelCapture5;
    private javax.swing.JLabel labelCapture6;
    private javax.swing.JLabel labelCapture7;
    private javax.swing.JLabel labelCapture8;
    private javax.swing.JLabel labelCounter1;
    private javax.swing.JLabel labelCounter2;
    private javax.swing.JLabel labelCounter3;
    private javax.swing.JLabel labelCounter4;
    private javax.swing.JLabel labelCounter5;
    private javax.swing.JLabel labelCounter6;
    private javax.swing.JLabel labelCounter7;
    private javax.swing.JLabel labelCounter8;
    /**
     * Holds the placeholder followed by the scanner's entries as plain strings.
     */
    private javax.swing.JComboBox<String> modules_combobox;
    // End of variables declaration//GEN-END:variables

    @Override
    public void networkError(String error)
    {
        // Stops polling first so no later tick uses the connection being closed.
        if (timer1 != null)
        {
            timer1.stop();
        }

        // Expects a connection to exist, as one does once registerForNotifications has been called
        // on it.
        module_connection.close();

        // Queues the dialog on the Swing event thread, whichever thread reported the error.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                // Modal, so the process exits only once the user dismisses it.
                JOptionPane.showOptionDialog(null, error, "Test", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, null, null);
                System.exit(0);
            }
        });
    }

}
