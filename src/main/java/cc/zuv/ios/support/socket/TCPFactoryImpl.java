/*
 * Default TCPFactory: each overload passes its arguments straight to the matching ServerSocket
 * constructor. That constructor binds at once and throws IOException when the port cannot be
 * opened. Port 0 picks any free port.
 */
package cc.zuv.ios.support.socket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

public class TCPFactoryImpl implements TCPFactory {

	public ServerSocket createServerSocket(int port) throws IOException {
		return new ServerSocket(port);
	}

	public ServerSocket createServerSocket(int port, int backlog) throws IOException {
		return new ServerSocket(port, backlog);
	}

	public ServerSocket createServerSocket(int port, int backlog, InetAddress bindAddr) throws IOException {
		return new ServerSocket(port, backlog, bindAddr);
	}
}
