package ds1242test;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DS1242Connection {
    // This is the key that you enter into the DS1242 encryption menu
    private static final String KEY = "This MUST be 32 characters long.";
    
    private Socket ds_socket;
    private DataInputStream input;
    private DataOutputStream output;
    // The two-argument constructor connects before anyone can register, so until then errors go nowhere
    private NotificationInterface notify = error -> {};
    
    /**
     * Echoed in bytes 12-15 of each set command and replaced from bytes 12-15 of status and set
     * replies. Until one of those replies arrives it holds zeros.
     */
    private byte[] n_once = new byte[4];
    
    /**
     * Only the two-argument constructor sets this. While false, nothing is sent, receive returns
     * null and every getter works from an all-zero 16-byte reply.
     */
    boolean connected = false;
    
    public DS1242Connection() {
    }
    
    public DS1242Connection(String ip_address, int port) {
        // True only when the socket and both streams opened.
        connected = connect(ip_address, port);
    }
    
    public void registerForNotifications(NotificationInterface iface) {
        notify = iface;
    }
    
    private boolean connect(String ip, int port) {
        // Connect to the DS1242
        try {
            ds_socket = new Socket(ip, port);
            // A read waits at most 500 ms. A timeout surfaces in receive as an IOException, which
            // ends the read and discards the partial packet.
            ds_socket.setSoTimeout(500);
        } catch (IOException e) {
            notify.networkError("Error connecting");
            return false;
        }
        
        // Open the input stream
        try {
            input = new DataInputStream(ds_socket.getInputStream());
        } catch (IOException e) {
            notify.networkError("Error connecting");
            return false;
        }
        
        // Open the output stream
        try {
            output = new DataOutputStream(ds_socket.getOutputStream());
            return true;
        } catch (IOException e) {
            notify.networkError("Error connecting");
            return false;
        }
    }
    
    public void close() {
        connected = false;
        try {
            // A connection that never opened has no streams to close
            if (output != null) {
                output.close();
                input.close();
                ds_socket.close();
            }
        } catch (IOException e) {
            notify.networkError("Error closing connection");
        }
    }
    
    private void sendEncryptedMessage(byte[] command) {
        if (connected) {
            try {
                // Initialise the cipher
                Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
                
                // Convert the KEY into a byte array
                byte[] key_bytes = KEY.getBytes("UTF-8");
                
                // Create the AES SecretKey
                SecretKey key = new SecretKeySpec(key_bytes, "AES");
                
                // Create a random Initialisation Vector
                byte iv[] = new byte[16];
                // A fresh random IV goes with every message, sent in the clear ahead of the
                // ciphertext so the device can decrypt.
                SecureRandom prng = new SecureRandom();
                prng.nextBytes(iv);
                
                // Initialise the cypher
                aes.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
                
                // Do the encryption
                byte[] encrypted = aes.doFinal(command);
                
                // Create a packet to hold the encrypted data
                byte[] packet = new byte[iv.length + encrypted.length];
                // PKCS5 padding rounds the command up to whole 16-byte blocks. A 1-byte command
                // gives 16 bytes of ciphertext and a 32-byte packet. A 16-byte set command gains a
                // full padding block, giving 32 bytes of ciphertext and a 48-byte packet.
                System.arraycopy(iv, 0, packet, 0, iv.length);
                System.arraycopy(encrypted, 0, packet, iv.length, encrypted.length);
                
                // Send the packet on the network
                output.write(packet, 0, packet.length);
                
            } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException | InvalidAlgorithmParameterException | IOException ex) {
                notify.networkError("Encryption error check that AES key is correct");
            }
        }
    }
    
    private byte[] receiveAndDecryptMessage() {
        // The data is received from the DS1242 in an encrypted form so we
        // need to decrypt it before it can be used
        try {
            // Convert the KEY into a byte array
            byte[] key_bytes = KEY.getBytes("UTF-8");
            
            // Create the AES SecretKey
            SecretKey key = new SecretKeySpec(key_bytes, "AES");
            
            // The encrypted packet needs to be split into two parts, the
            // Initialisation Vector and the encrypted message 
            byte[] packet = receive();
            // Without a whole packet the callers get zeros rather than garbage
            if (packet == null) {
                return new byte[16];
            }
            
            // The Initialisation Vector will be the first 16 bytes in the
            // encrypted packet
            byte[] iv = new byte[16];
            System.arraycopy(packet, 0, iv, 0, iv.length);
            
            // Initialise the encrypted data array with the rest of the
            // encrypted packet, the encrypted data will be 16 bytes in length
            byte[] data = new byte[16];
            // The 32-byte reply is a 16-byte IV plus exactly one 16-byte AES block. That is why
            // decryption uses NoPadding and always returns 16 plain bytes.
            System.arraycopy(packet, iv.length, data, 0, data.length);
            
            // Initialise the cypher
            Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
            aes.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
            
            // Decrypt the data
            return aes.doFinal(data);
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException ex) {
            notify.networkError("Encryption error check that AES key is correct");
        }  
        return new byte[16];
    }
    
    private byte[] receive() {
        if (connected) {
            int bytes_read = 0;
            // The message will always be 32 bytes in this implmentaion
            // but this could be changed to check how big the message should be
            byte[] data = new byte[32];

            // Need to read until 32 bytes have arrived
            while (bytes_read < 32) {
                try {
                    // A read may return fewer bytes than asked, so the offset advances until all
                    // 32 have arrived.
                    bytes_read += input.read(data, bytes_read, 32 - bytes_read);
                } catch (IOException ex) {
                    notify.networkError("Read timeout, check dS1242 is in AES Binary mode");
                    break;
                } catch (IndexOutOfBoundsException ex) {
                    notify.networkError("Read timeout, check dS1242 is in AES Binary mode");
                    break;
                }
            }

            // A packet cut short by an error is no answer
            return bytes_read < 32 ? null : data;
        } else {
            return null;
        }
    }
    
    public byte[] getStatus() {
        byte command[] = new byte[]{0x30};
        // The reply carries status in bytes 0-7 and the nonce for the next set command in bytes
        // 12-15.
        sendEncryptedMessage(command);
        
        // Receive and decrypt the response from the DS1242
        byte[] packet = receiveAndDecryptMessage();
        
        // Update the n_once value
        System.arraycopy(packet, 12, n_once, 0, 4);
        
        // Return the Status bytes
        byte[] data = new byte[8];
        System.arraycopy(packet, 0, data, 0, 8);
        
        return data;
    }
    
    public byte[] getRelayStates(byte relay) {
        // Only the first 5 decrypted bytes are returned as relay states.
        byte command[] = new byte[]{0x33, relay};
        sendEncryptedMessage(command);
        
        // Receive and decrypt the response from the DS1242
        byte[] data = receiveAndDecryptMessage();
        
        // Return only the first 5 bytes
        byte[] relay_states = new byte[5];
        System.arraycopy(data, 0, relay_states, 0, 5);
        
        return relay_states;
    }
    
    public byte[] getIOs(byte io) {
        byte command[] = new byte[]{0x34, io};
        sendEncryptedMessage(command);
        
        // Receive and decrypt the response from the DS1242
        byte[] data = receiveAndDecryptMessage();
        
        // Return only the first two bytes
        byte[] input_states = new byte[2];
        System.arraycopy(data, 0, input_states, 0, 2);
        
        return input_states;
    }
    
    public void setRelay(byte relay_number, byte state) {
        // One 16-byte block: byte 0 opcode, byte 1 number, byte 2 state, bytes 3-11 zero, bytes
        // 12-15 the nonce from the last reply.
        byte command[] = new byte[]{0x31, relay_number, state, 0, 0, 0, 0, 0, 0, 0, 0, 0, n_once[0], n_once[1], n_once[2], n_once[3]};
        sendEncryptedMessage(command);
        
        // Receive and decrypt the response from the DS1242
        byte[] data = receiveAndDecryptMessage();
        
        // Update the n_once value
        System.arraycopy(data, 12, n_once, 0, 4);
    }
    
    public void setOutput(byte output_number, byte state) {
        byte command[] = new byte[]{0x32, output_number, state, 0, 0, 0, 0, 0, 0, 0, 0, 0, n_once[0], n_once[1], n_once[2], n_once[3]};
        sendEncryptedMessage(command);
        
        // Receive and decrypt the response from the DS1242
        byte[] data = receiveAndDecryptMessage();
        
        // Update the n_once value
        System.arraycopy(data, 12, n_once, 0, 4);
    }
    
    public int[] getAnalogueInputs() {
        byte command[] = new byte[]{0x35};
        sendEncryptedMessage(command);
        
        // Receive and decrypt the response from the DS1242
        byte[] data = receiveAndDecryptMessage();
        
        // Extract the analogue values from the data bytes
        int values[] = new int[8];
        // Big-endian 16-bit values: bytes 0x01, 0x02 give 258. Masking with 0xFF stops sign
        // extension, so a byte of 0x80 counts as 128, not -128.
        values[0] = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
        values[1] = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
        values[2] = ((data[4] & 0xFF) << 8) | (data[5] & 0xFF);
        values[3] = ((data[6] & 0xFF) << 8) | (data[7] & 0xFF);
        
        return values;
    }
    
    public int[] getCounterTimer(byte counter) {
        int values[] = new int[2];
        byte command[] = new byte[]{0x36, counter};
        sendEncryptedMessage(command);
        
        // Receive and decrypt the response from the DS1242
        byte[] data = receiveAndDecryptMessage();
        
        // Extract the counter values from the data bytes
        values[0] = ((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16) | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
        // Like values[0], a big-endian 32-bit value, here from bytes 4-7. A leading byte of 0x80
        // or more gives a negative int.
        values[1] = ((data[4] & 0xFF) << 24) | ((data[5] & 0xFF) << 16) | ((data[6] & 0xFF) << 8) | (data[7] & 0xFF);
        
        return values;
    }
}
