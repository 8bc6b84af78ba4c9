/*
 * Default UDPFactory: it hands its arguments to the DatagramSocket constructors. These bind
 * immediately and throw SocketException when the port cannot be bound.
 */
package cc.zuv.ios.support.socket;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class UDPFactoryImpl implements UDPFactory {

	public DatagramSocket createDatagramSocket(int port) throws SocketException {
		return new DatagramSocket(port);
	}

	public DatagramSocket createDatagramSocket(int port, InetAddress laddr) throws SocketException {
		return new DatagramSocket(port, laddr);
	}
}
