/*
 * Lets a server obtain its DatagramSocket by port on the wildcard address, or bound to one given
 * local address.
 */
package cc.zuv.ios.support.socket;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * Creates the socket of a UDPServer.
 */
public interface UDPFactory {

	DatagramSocket createDatagramSocket(int port) throws SocketException;

	DatagramSocket createDatagramSocket(int port, InetAddress laddr) throws SocketException;
}
