/*
 * Tests TCPServer and UDPServer over the loopback address. Each test opens the server, runs one
 * exchange with a plain JDK client socket, and releases the server in a finally block. It then
 * checks that the server no longer reports itself bound or open.
 */
package cc.zuv.ios.support.socket.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class SocketServerTest {

	@Test
	public void tcp_server_accepts_and_exchanges() throws Exception {
		TCPServer server = new TCPServer();
		server.bind(0, 1, InetAddress.getByName("127.0.0.1"));
		// The client connects before accept is called, so the pending connection is already queued
		// and accept returns on this thread without a helper thread. The port is read back from
		// the bound socket rather than assumed.
		try (Socket client = new Socket("127.0.0.1", server._socket_.getLocalPort()); Socket peer = server.accept()) {
			// Both timeouts make a lost line fail readLine after 5 s instead of hanging the test.
			peer.setSoTimeout(5000);
			client.setSoTimeout(5000);
			client.getOutputStream().write("ping\n".getBytes(StandardCharsets.UTF_8));
			// readLine strips the line end, which is why the written text ends in a newline and
			// the expected text does not.
			assertEquals("ping", new BufferedReader(new InputStreamReader(peer.getInputStream())).readLine());
			peer.getOutputStream().write("pong\n".getBytes(StandardCharsets.UTF_8));
			assertEquals("pong", new BufferedReader(new InputStreamReader(client.getInputStream())).readLine());
		} finally {
			// Unbinding in finally releases the port even when an assertion above has thrown.
			server.unbind();
		}
		assertFalse(server.isBind());
	}

	@Test
	public void udp_server_receives_datagram() throws Exception {
		UDPServer server = new UDPServer();
		server.open(0, InetAddress.getByName("127.0.0.1"));
		// Without a timeout, receive would block forever if the datagram were lost.
		server._socket_.setSoTimeout(5000);
		try (DatagramSocket client = new DatagramSocket()) {
			byte[] data = "hello".getBytes(StandardCharsets.UTF_8);
			client.send(new DatagramPacket(data, data.length, server.getLocalAddress(), server.getLocalPort()));
			// Comparing the whole decoded array also checks that receive returns only the
			// datagram's own bytes.
			assertEquals("hello", new String(server.receive(), StandardCharsets.UTF_8));
		} finally {
			server.close();
		}
		assertFalse(server.isOpen());
	}
}
