/*
 * Checks how DS1242Connection reports failures through its notification callback. A peer with a
 * different AES key and a peer that hangs up must each produce exactly the read-timeout message,
 * and a port where nothing listens must produce none. Every test goes through statusErrors, which
 * records each message, closes the connection on it and then checks that the next analogue read
 * returns zeros.
 */
package ds1242test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class DS1242ConnectionTest {
    private static final List<String> READ_TIMEOUT = Collections.singletonList("Read timeout, check dS1242 is in AES Binary mode");

    @Test
    public void moduleUnderAnotherKeyReportsReadTimeout() throws Exception {
        // Port 0 lets the system pick a free port, read back through module.port. The module
        // decrypts with this key rather than the connection's default one, so the test expects no
        // answer and the timeout message.
        DS1242Module module = new DS1242Module(0, "Another key, also 32 characters.");
        try {
            assertEquals(READ_TIMEOUT, statusErrors(module.port));
        } finally {
            module.close();
        }
    }

    @Test
    public void moduleThatHangsUpReportsReadTimeout() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Takes the command, then ends the connection without an answer
            new Thread(() -> {
                try (Socket socket = server.accept()) {
                    // Reads the 32 bytes of a one-block command (IV plus one block) and then
                    // closes, so the client meets the end of the stream instead of an answer.
                    new DataInputStream(socket.getInputStream()).readFully(new byte[32]);
                } catch (IOException e) {
                }
            }).start();
            assertEquals(READ_TIMEOUT, statusErrors(server.getLocalPort()));
        }
    }

    @Test
    public void connectingWhereNothingListensDoesNotThrow() throws Exception {
        int port;
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Closing the server frees the port, so the connect finds nothing listening; the test
            // expects no notification and no exception.
            port = server.getLocalPort();
        }
        assertEquals(Collections.emptyList(), statusErrors(port));
    }

    // Reads the status and then the analogue inputs, closing on an error as DS1242ui does
    private static List<String> statusErrors(int port) {
        List<String> errors = new ArrayList<>();
        DS1242Connection connection = new DS1242Connection("127.0.0.1", port);
        connection.registerForNotifications(error -> {
            errors.add(error);
            // Closing at the first error makes the analogue read below run on a closed connection.
            connection.close();
        });
        connection.getStatus();
        // The next read of the poll, on a connection that is closed or never opened, reads zeros
        assertArrayEquals(new int[8], connection.getAnalogueInputs());
        return errors;
    }
}
