/*
 * Receives multicast datagrams. open() gets a MulticastSocket on the default port from the
 * pluggable factory, then joins the configured group and applies the TTL, traffic class and
 * address-reuse settings before marking the server open. receive() blocks for one datagram and
 * returns its bytes trimmed to the received length. Setters change fields only, so they take
 * effect on the next open(). Any method that touches the socket needs a prior open(); close()
 * releases the socket and clears the open flag.
 */
package cc.zuv.ios.support.socket.server;

import cc.zuv.ios.support.IOState;
import cc.zuv.ios.support.socket.MCPFactory;
import cc.zuv.ios.support.socket.MCPFactoryImpl;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

public class MCPServer implements IOState {
	/**
	 * Shared fallback factory, used both initially and whenever null is passed to
	 * setMulticastSocketFactory.
	 */
	private static final MCPFactory __DEFAULT_FACTORY = new MCPFactoryImpl();

	/**
	 * Receive buffer size in bytes; a datagram longer than this is truncated by
	 * DatagramSocket.receive.
	 */
	protected int				_buffSize_		= 4 * 1024;

	protected int				_time2live_		= 1;

	protected int				_trafficclass_	= 20;

	protected boolean			_reuseaddr_		= false;

	protected boolean			_isOpen_		= false;

	protected int				_defaultPort_	= 0;
	protected String			_mcastaddr_		= null;

	protected MulticastSocket	_socket_		= null;
	protected MCPFactory		_socketFactory_	= __DEFAULT_FACTORY;

	/**
	 * Runs after open() has created the socket; setGroupAddr must have supplied a resolvable group
	 * address. If any step throws, _isOpen_ stays false even though _socket_ is already set.
	 */
	protected void _openAction_() throws IOException {
		_socket_.joinGroup(InetAddress.getByName(_mcastaddr_));

		_socket_.setTimeToLive(_time2live_);
		_socket_.setTrafficClass(_trafficclass_);
		_socket_.setReuseAddress(_reuseaddr_);
		_isOpen_ = true;
	}

	public void open() throws IOException {
		_socket_ = _socketFactory_.createMulticastSocket(_defaultPort_);
		_openAction_();
	}

	public void close() {
		_socket_.close();
		_socket_ = null;

		_isOpen_ = false;
	}

	/**
	 * Blocks until a datagram arrives. For example, a 100-byte datagram read into the 4096-byte
	 * buffer yields a 100-byte array, so callers never see the unused tail.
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

	public void setGroupAddr(String addr) {
		_mcastaddr_ = addr;
	}

	public void setTime2Live(int time2live) {
		_time2live_ = time2live;
	}

	public int getTime2Live() {
		return _time2live_;
	}

	public void setTrafficClass(int trafficclass) {
		_trafficclass_ = trafficclass;
	}

	public int getTrafficClass() {
		return _trafficclass_;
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

	/**
	 * Valid only between open() and close(); close() sets _socket_ to null.
	 */
	public int getLocalPort() {
		return _socket_.getLocalPort();
	}

	public InetAddress getLocalAddress() {
		return _socket_.getLocalAddress();
	}

	public void setMulticastSocketFactory(MCPFactory factory) {
		_socketFactory_ = (factory == null ? __DEFAULT_FACTORY : factory);
	}
}
