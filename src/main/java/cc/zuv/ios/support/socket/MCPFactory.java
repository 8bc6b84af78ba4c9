package cc.zuv.ios.support.socket;

import java.io.IOException;
import java.net.MulticastSocket;

/**
 * Creates the socket of an MCPServer.
 */
public interface MCPFactory {

	MulticastSocket createMulticastSocket(int port) throws IOException;
}
