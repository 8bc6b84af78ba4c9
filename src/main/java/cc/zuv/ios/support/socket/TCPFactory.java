/*
 * Lets a server obtain its listening ServerSocket by port alone, or also with a backlog and a
 * local bind address, from any implementation.
 */
package cc.zuv.ios.support.socket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Creates the listening socket of a TCPServer.
 */
public interface TCPFactory {

	ServerSocket createServerSocket(int port) throws IOException;

	ServerSocket createServerSocket(int port, int backlog) throws IOException;

	ServerSocket createServerSocket(int port, int backlog, InetAddress bindAddr) throws IOException;
}
