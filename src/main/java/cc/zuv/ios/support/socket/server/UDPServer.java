/*
 * Receives UDP datagrams. An open overload creates a DatagramSocket through the pluggable factory,
 * from the default port, a given port or a port plus local address. It then applies address reuse
 * and marks the server open. receive() blocks for one datagram and returns a copy trimmed to its
 * length. Socket-backed methods need a prior open(); close() nulls the socket and clears the open
 * flag.
 */
package cc.zuv.ios.support.socket.server;

import cc.zuv.ios.support.IOState;
import cc.zuv.ios.support.socket.UDPFactory;
import cc.zuv.ios.support.socket.UDPFactoryImpl;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class UDPServer implements IOState {
	private static final UDPFactory __DEFAULT_FACTORY = new UDPFactoryImpl();

	/**
	 * Receive buffer size in bytes; longer datagrams are truncated by DatagramSocket.receive.
	 */
	protected int				_buffSize_		= 4 * 1024;

	protected boolean			_reuseaddr_		= false;

	protected boolean			_isOpen_		= false;

	protected int				_defaultPort_	= 0;

	protected DatagramSocket	_socket_		= null;
	protected UDPFactory		_socketFactory_	= __DEFAULT_FACTORY;

	/**
	 * Shared by all open overloads; _isOpen_ is set only if setReuseAddress does not throw.
	 */
	protected void _openAction_() throws SocketException {
		_socket_.setReuseAddress(_reuseaddr_);

		_isOpen_ = true;
	}

	public void open() throws SocketException {
		open(_defaultPort_);
	}

	public void open(int port) throws SocketException {
		_socket_ = _socketFactory_.createDatagramSocket(port);
		_openAction_();
	}

	public void open(int port, InetAddress laddr) throws SocketException {
		_socket_ = _socketFactory_.createDatagramSocket(port, laddr);
		_openAction_();
	}

	public void close() {
		_socket_.close();
		_socket_ = null;

		_isOpen_ = false;
	}

	/**
	 * Blocks for one datagram. A 512-byte datagram in the default 4096-byte buffer returns a
	 * 512-byte array.
	 */
	public byte[] receive() throws IOException {
		byte[] buff = new byte[_buffSize_];

		DatagramPacket packet = new DatagramPacket(buff, buff.length);
		_socket_.receive(packet);

		int length = packet.getLength();
		byte[] data = new byte[length];
		System.arraycopy(packet.getData(), 0, data, 0, length);

		return data;
	}

	public boolean isOpen() {
		return this._isOpen_;
	}

	public void setDefaultPort(int port) {
		_defaultPort_ = port;
	}

	public int getDefaultPort() {
		return _defaultPort_;
	}

	public void setReuseAddr(boolean reuseaddr) {
		_reuseaddr_ = reuseaddr;
	}

	public boolean getReuseAddr() {
		return _reuseaddr_;
	}

	public void setBufferSize(int buffsize) {
		_buffSize_ = buffsize;
	}

	public int getBufferSize() {
		return _buffSize_;
	}

	public int getLocalPort() {
		return _socket_.getLocalPort();
	}

	public InetAddress getLocalAddress() {
		return _socket_.getLocalAddress();
	}

	/**
	 * Passing null restores the shared default factory.
	 */
	public void setDatagramSocketFactory(UDPFactory factory) {
		_socketFactory_ = (factory == null ? __DEFAULT_FACTORY : factory);
	}
}
