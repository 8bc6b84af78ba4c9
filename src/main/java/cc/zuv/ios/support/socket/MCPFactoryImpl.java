/*
 * Default factory that opens a plain MulticastSocket bound to the given port.
 */
package cc.zuv.ios.support.socket;

import java.io.IOException;
import java.net.MulticastSocket;

public class MCPFactoryImpl implements MCPFactory {

	public MulticastSocket createMulticastSocket(int port) throws IOException {
		return new MulticastSocket(port);
	}
}
