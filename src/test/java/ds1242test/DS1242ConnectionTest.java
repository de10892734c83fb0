package ds1242test;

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
                    new DataInputStream(socket.getInputStream()).readFully(new byte[32]);
                } catch (IOException e) {
                }
            }).start();
            assertEquals(READ_TIMEOUT, statusErrors(server.getLocalPort()));
        }
    }

    private static List<String> statusErrors(int port) {
        List<String> errors = new ArrayList<>();
        DS1242Connection connection = new DS1242Connection("127.0.0.1", port);
        connection.registerForNotifications(errors::add);
        connection.getStatus();
        return errors;
    }
}
