/*
 * A stand-in for the DS1242 network module, a device these machines lack, written from
 * DS1242Connection's and NetworkUDPScan's calls. It speaks the same AES packets over TCP on this
 * machine and answers the UDP scan.
 *
 *     java stubs/ds1242test/DS1242Module.java PORT [KEY]
 *
 * Type "analogue N VALUE" or "counter N COUNT CAPTURE" on its standard input to set its inputs.
 */
package ds1242test;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DS1242Module {
    // The key typed into the module's encryption menu, DS1242Connection's by default
    static final String DEFAULT_KEY = "This MUST be 32 characters long.";

    // The UDP port that NetworkUDPScan sends its scan to
    private static final int SCAN_PORT = 11242;

    private final SecretKeySpec key;
    private final ServerSocket server;
    private final DatagramSocket scan;
    private final SecureRandom random = new SecureRandom();

    final int port;
    final AtomicInteger connections = new AtomicInteger();

    // Relay 1 and 2 in bits 0-1, IO1-IO4 in bits 0-3; both start off
    volatile int relays, outputs;

    private final int[] analogue = new int[4];
    private final int[] counts = new int[8];
    private final int[] captures = new int[8];

    public DS1242Module(int port, String key) throws IOException {
        this.key = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.port = server.getLocalPort();

        // Reuse-address lets several stand-ins on one machine all hear the scan
        scan = new DatagramSocket(null);
        scan.setReuseAddress(true);
        scan.bind(new InetSocketAddress(SCAN_PORT));

        new Thread(this::answerScans).start();
        new Thread(this::acceptConnections).start();
        System.out.println("DS1242 stand-in on port " + this.port);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.out.println("usage: java stubs/ds1242test/DS1242Module.java PORT [KEY]");
            return;
        }
        DS1242Module module = new DS1242Module(Integer.parseInt(args[0]), args.length > 1 ? args[1] : DEFAULT_KEY);
        BufferedReader typed = new BufferedReader(new InputStreamReader(System.in));
        for (String line = typed.readLine(); line != null; line = typed.readLine()) {
            module.command(line);
        }
    }

    // Stops answering scans and taking connections; open connections are served to their end
    void close() throws IOException {
        scan.close();
        server.close();
    }

    synchronized void command(String line) {
        String[] word = line.trim().split("\\s+");
        try {
            int n = Integer.parseInt(word[1]) - 1;
            if (word[0].equals("analogue") && word.length == 3) {
                analogue[n] = Integer.parseInt(word[2]);
            } else if (word[0].equals("counter") && word.length == 4) {
                counts[n] = Integer.parseInt(word[2]);
                captures[n] = Integer.parseInt(word[3]);
            } else {
                throw new IllegalArgumentException();
            }
        } catch (RuntimeException e) {
            System.out.println("type: analogue N VALUE, or counter N COUNT CAPTURE");
        }
    }

    private void answerScans() {
        byte[] answer = ("DS1242 " + port).getBytes(StandardCharsets.US_ASCII);
        byte[] buffer = new byte[256];
        try {
            while (true) {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                scan.receive(request);
                scan.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
            }
        } catch (IOException e) {
            // The socket is closed
        }
    }

    private void acceptConnections() {
        try {
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> serve(socket)).start();
            }
        } catch (IOException e) {
            // The socket is closed
        }
    }

    private void serve(Socket socket) {
        System.out.println("connection from " + socket.getRemoteSocketAddress() + " opened, " + connections.incrementAndGet() + " open");
        // Each connection has its own nonce chain
        byte[] nonce = new byte[4];
        try (Socket open = socket) {
            DataInputStream input = new DataInputStream(socket.getInputStream());
            OutputStream output = socket.getOutputStream();
            while (true) {
                // The first block's command byte tells whether a second block follows
                byte[] packet = new byte[48];
                input.readFully(packet, 0, 32);
                Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
                aes.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(packet, 0, 16));
                byte first = aes.doFinal(packet, 16, 16)[0];
                int length = first == 0x31 || first == 0x32 ? 48 : 32;
                if (length == 48) {
                    input.readFully(packet, 32, 16);
                }

                byte[] command;
                try {
                    aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    aes.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(packet, 0, 16));
                    command = aes.doFinal(packet, 16, length - 16);
                } catch (GeneralSecurityException e) {
                    continue;
                }

                byte[] answer = answer(command, nonce);
                if (answer != null) {
                    byte[] iv = new byte[16];
                    random.nextBytes(iv);
                    aes = Cipher.getInstance("AES/CBC/NoPadding");
                    aes.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
                    output.write(iv);
                    output.write(aes.doFinal(answer));
                }
            }
        } catch (IOException | GeneralSecurityException e) {
            // The client has gone
        }
        System.out.println("connection from " + socket.getRemoteSocketAddress() + " ended, " + connections.decrementAndGet() + " open");
    }

    // The 16 plain bytes that answer a command, or null for a packet that did not decrypt to one
    private synchronized byte[] answer(byte[] command, byte[] nonce) {
        byte code = command[0];
        int size = code == 0x31 || code == 0x32 ? 16 : code == 0x30 || code == 0x35 ? 1 : 2;
        if (command.length != size || code < 0x30 || code > 0x36) {
            return null;
        }
        int n = size > 1 ? command[1] : 0;
        ByteBuffer answer = ByteBuffer.allocate(16);
        switch (code) {
            case 0x31:
            case 0x32:
                boolean relay = code == 0x31;
                String what = (relay ? "relay " : "output ") + n;
                if (!Arrays.equals(Arrays.copyOfRange(command, 12, 16), nonce)) {
                    System.out.println(what + " refused: wrong nonce");
                } else if (n < 1 || n > (relay ? 2 : 4)) {
                    System.out.println(what + " refused: no such " + (relay ? "relay" : "output"));
                } else {
                    int bit = 1 << (n - 1);
                    int set = command[2] != 0 ? bit : 0;
                    if (relay) {
                        relays = relays & ~bit | set;
                    } else {
                        outputs = outputs & ~bit | set;
                    }
                    System.out.println(what + (set != 0 ? " on" : " off"));
                }
                // Falls through: a set command is answered with a fresh nonce, as the status is
            case 0x30:
                random.nextBytes(nonce);
                answer.position(12);
                answer.put(nonce);
                break;
            case 0x33:
                answer.put(0, (byte) (relays >> (n - 1) & 1));
                answer.put(4, (byte) relays);
                break;
            case 0x34:
                answer.put(0, (byte) (outputs >> (n - 1) & 1));
                answer.put(1, (byte) outputs);
                break;
            case 0x35:
                for (int value : analogue) {
                    answer.putShort((short) value);
                }
                break;
            case 0x36:
                if (n >= 1 && n <= 8) {
                    answer.putInt(counts[n - 1]).putInt(captures[n - 1]);
                }
                break;
        }
        return answer.array();
    }
}
