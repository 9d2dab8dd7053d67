// Stand-in for the outside framework org.dorlerio: only the members this program calls, with plain behaviour.
package org.dorlerio.polyglot;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * Sends each progress message as one UDP datagram to the command-line tool listening on this
 * machine. Each message goes through a socket of its own, so a sender still works after it was
 * closed: callers hand it to tasks that run later.
 */
public class RemoteProgressBarSender implements ProgressBar {
    private final int port;

    public RemoteProgressBarSender(int port) {
        this.port = port;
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
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), port));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void close() {
    }
}
