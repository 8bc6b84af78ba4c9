/*
 * Wraps a listening ServerSocket created by a pluggable factory. Each bind variant builds the
 * socket from a port, optionally with a backlog and local address, then applies address reuse and
 * marks the server bound; bind() with no arguments uses the stored default port. accept() blocks
 * for the next client connection, and unbind() closes the socket and clears the bound flag, so
 * both need a prior bind.
 */
package cc.zuv.ios.support.socket.server;

import cc.zuv.ios.support.socket.TCPFactory;
import cc.zuv.ios.support.socket.TCPFactoryImpl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

public class TCPServer {
	private static final TCPFactory __DEFAULT_FACTORY = new TCPFactoryImpl();

	protected boolean	_reuseaddr_		= true;

	protected boolean	_isBind_		= false;

	protected int		_defaultPort_	= 0;

	protected ServerSocket	_socket_		= null;
	protected TCPFactory	_socketFactory_	= __DEFAULT_FACTORY;

	/**
	 * Shared by all bind overloads; _isBind_ becomes true only after setReuseAddress succeeds.
	 */
	protected void _bindAction_() throws SocketException {
		_socket_.setReuseAddress(_reuseaddr_);

		_isBind_ = true;
	}

	public void bind(int port) throws IOException {
		_socket_ = _socketFactory_.createServerSocket(port);
		_bindAction_();
	}

	public void bind(int port, int backlog) throws IOException {
		_socket_ = _socketFactory_.createServerSocket(port, backlog);
		_bindAction_();
	}

	public void bind(int port, int backlog, InetAddress bindAddr) throws IOException {
		_socket_ = _socketFactory_.createServerSocket(port, backlog, bindAddr);
		_bindAction_();
	}

	public void bind() throws IOException {
		bind(_defaultPort_);
	}

	public void unbind() throws IOException {
		_socket_.close();
		_socket_ = null;

		_isBind_ = false;
	}

	public boolean isBind() {
		return _isBind_;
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

	/**
	 * Blocks until a client connects and returns that connection's Socket.
	 */
	public Socket accept() throws IOException {
		return _socket_.accept();
	}
}
