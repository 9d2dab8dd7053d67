// Stand-in for the outside framework org.dorlerio: only the members this program calls, with plain behaviour.
package org.dorlerio.polyglot;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

/**
 * Sends each progress message as one UDP datagram to the command-line tool listening on this
 * machine, through a socket opened with the sender; once it is closed, sending fails.
 */
public class RemoteProgressBarSender implements ProgressBar {
    private final int port;
    private final DatagramSocket socket;

    public RemoteProgressBarSender(int port) {
        this.port = port;
        try {
            this.socket = new DatagramSocket();
        } catch (SocketException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void intermediateResult(String message) {
        send(message);
    }

    @Override
    public ProgressBar setExtraMessage(String extraMessage) {
        send(extraMessage);
        return this;
    }

    private void send(String message) {
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        try {
            socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), port));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void close() {
        socket.close();
    }
}
