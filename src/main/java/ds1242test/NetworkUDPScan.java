package ds1242test;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Finds the modules on the network with one UDP broadcast, as "NAME HOST:PORT" entries.
 */
public class NetworkUDPScan {
    // The UDP port that the modules listen on for a scan
    private static final int SCAN_PORT = 11242;

    // The popup waits this long for each answer, in ms
    private static final int ANSWER_TIMEOUT = 500;

    /**
     * Gives an empty list when nothing answers or the socket fails. Entries keep the order the
     * answers arrived in, and a module that answers twice is listed twice.
     */
    public ArrayList<String> getModuleList() {
        ArrayList<String> modules = new ArrayList<>();
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            // The timeout is for each receive, so the scan lasts until 500 ms pass with no answer,
            // however long that takes.
            socket.setSoTimeout(ANSWER_TIMEOUT);

            // The address is a setting so that runs here can scan the loopback broadcast
            InetAddress address = InetAddress.getByName(System.getProperty("ds1242.scan.address", "255.255.255.255"));
            byte[] scan = "DS1242 scan".getBytes(StandardCharsets.US_ASCII);
            socket.send(new DatagramPacket(scan, scan.length, address, SCAN_PORT));

            // Each answer is "NAME TCPPORT"; the host is where the answer came from. The loop
            // ends when no answer arrives within the timeout.
            byte[] buffer = new byte[256];
            while (true) {
                // The one 256-byte buffer is reused for every answer. A longer datagram is cut to
                // its first 256 bytes.
                DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                socket.receive(answer);
                String text = new String(answer.getData(), 0, answer.getLength(), StandardCharsets.US_ASCII).trim();
                int space = text.lastIndexOf(' ');
                if (space > 0) {
                    modules.add(text.substring(0, space) + " " + answer.getAddress().getHostAddress() + ":" + text.substring(space + 1));
                }
            }
        } catch (IOException e) {
            // A timeout ends the scan; a failed socket leaves what was found so far
        }
        return modules;
    }
}
